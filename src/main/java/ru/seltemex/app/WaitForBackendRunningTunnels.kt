/*
 * Supplies the backend's running tunnel names, or null if reading them throws an exception.
 */
package ru.seltemex.app

import java.util.function.Supplier

private class WaitForBackendRunningTunnels(private val activity: MainActivity) : Supplier<Set<String>?> {
    override fun get(): Set<String>? {
        return try {
            activity.backend.runningTunnelNames
        } catch (e: Exception) {
            null
        }
    }
}
