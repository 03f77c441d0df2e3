/*
 * Deletes a tunnel: brings it down first if it shows as up, then drops it from the activity list
 * and the registry, marks a bundled one as deleted in the store, saves and redraws.
 */
package ru.seltemex.app

import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteTunnelAction(
    private val tunnel: WgTunnel,
    private val activity: MainActivity,
) {
    suspend fun run() {
        if (tunnel.visualState == Tunnel.State.UP) {
            try {
                withContext(Dispatchers.IO) {
                    TunnelDownAction(activity, tunnel).run()
                }
            } catch (e: Exception) {
                // The tunnel is removed even if bringing it down failed
            }
        }
        tunnel.transitionTarget = null
        activity.tunnels.remove(tunnel)
        TunnelRegistry.remove(tunnel.name)
        if (tunnel.bundled) {
            activity.store.markBundledDeleted(tunnel.name)
        }
        // Saving comes after both removals so the stored list no longer holds this tunnel.
        activity.store.save(activity.tunnels)
        activity.refreshList()
        activity.syncStates()
    }
}
