/*
 * Fills the details dialog text for one tunnel: statistics are loaded on the IO dispatcher, then
 * the text is built back on the calling context from the tunnel, the show-private checkbox state
 * and those statistics.
 */
package ru.seltemex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.seltemex.app.databinding.DialogDetailsBinding

internal class DetailsRenderer(
    private val dialogBinding: DialogDetailsBinding,
    private val activity: MainActivity,
    private val tunnel: WgTunnel,
) {
    suspend fun run() {
        val statsText =
            withContext(Dispatchers.IO) {
                StatsTextLoader(tunnel, activity).run()
            }
        dialogBinding.detailsText.text =
            activity.buildDetailsText(
                tunnel,
                dialogBinding.showPrivate.isChecked,
                statsText,
            )
    }
}
