/*
 * Asks the backend to move a tunnel to the target state and returns the state the backend reports.
 */
package ru.seltemex.app

import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

internal class SetBackendStateAction(
    private val activity: MainActivity,
    private val tunnel: WgTunnel,
    private val target: Tunnel.State,
) {
    fun run(): Tunnel.State {
        // Only an UP request builds a config, from the package manager and package name; any other
        // target passes null.
        val oneShotConfig: Config? =
            if (target == Tunnel.State.UP) {
                tunnel.configForVpn(activity.packageManager, activity.packageName)
            } else {
                null
            }
        return activity.backend.setState(tunnel, target, oneShotConfig)
    }
}
