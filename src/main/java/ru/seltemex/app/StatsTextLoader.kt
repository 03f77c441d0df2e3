/*
 * Returns statistics text for the details view: formatted backend statistics when the tunnel is
 * up, a localized unavailable message if fetching or formatting throws, and an empty string
 * otherwise.
 */
package ru.seltemex.app

import com.wireguard.android.backend.Tunnel

internal class StatsTextLoader(
    private val tunnel: WgTunnel,
    private val activity: MainActivity,
) {
    fun run(): String =
        if (tunnel.state == Tunnel.State.UP) {
            try {
                activity.formatStatistics(activity.backend.getStatistics(tunnel))
            } catch (e: Exception) {
                activity.getString(R.string.stats_unavailable)
            }
        } else {
            ""
        }
}
