/*
 * Asks the backend to set the tunnel DOWN with no config, returning its reported state.
 */
package ru.seltemex.app

import com.wireguard.android.backend.Tunnel

internal class TunnelDownAction(
    private val activity: MainActivity,
    private val tunnel: WgTunnel,
) {
    fun run() = activity.backend.setState(tunnel, Tunnel.State.DOWN, null)
}
