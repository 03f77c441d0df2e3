/*
 * Supplies the backend's running tunnel names, turning any thrown exception into null.
 */
package ru.seltemex.app

import java.util.function.Supplier

private class SyncStatesRunningTunnels(private val activity: MainActivity) : Supplier<Set<String>?> {
    override fun get(): Set<String>? {
        return try {
            activity.backend.runningTunnelNames
        } catch (e: Exception) {
            null
        }
    }
}
