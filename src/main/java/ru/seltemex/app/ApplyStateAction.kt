/*
 * Switches one tunnel toward a target state on the IO dispatcher, then either waits for the
 * backend to report that state or, if the switch threw, undoes the pending transition and shows
 * the error.
 */
package ru.seltemex.app

import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApplyStateAction(
    private val tunnel: WgTunnel,
    private val activity: MainActivity,
    private val target: Tunnel.State,
) {
    suspend fun run() {
        val error: Exception? =
            try {
                withContext(Dispatchers.IO) {
                    SetBackendStateAction(
                        activity = activity,
                        tunnel = tunnel,
                        target = target,
                    ).run()
                }
                null
            } catch (e: Exception) {
                e
            }
        if (error != null) {
            // Clearing the target before the refresh lets the list and states redraw with no
            // transition pending; the error is shown last.
            tunnel.transitionTarget = null
            activity.adapter.refresh()
            activity.syncStates()
            activity.showBackendError(error)
            return
        }
        activity.waitForBackendState(tunnel, target)
    }
}
