/*
 * Process-wide map that holds one WgTunnel per name; all methods lock on the object.
 */
package ru.seltemex.app

object TunnelRegistry {
    private val byName = LinkedHashMap<String, WgTunnel>()

    @Synchronized
    fun intern(tunnel: WgTunnel): WgTunnel {
        val existing = byName[tunnel.name]
        if (existing == null) {
            byName[tunnel.name] = tunnel
            return tunnel
        }
        // For a known name only these three fields are refreshed, and the existing object, with
        // its other state, is returned.
        existing.splitMode = tunnel.splitMode
        existing.splitApps = tunnel.splitApps
        existing.bundled = tunnel.bundled
        return existing
    }

    @Synchronized
    fun remove(name: String) {
        byName.remove(name)
    }

    @Synchronized
    fun rename(oldName: String, tunnel: WgTunnel) {
        byName.remove(oldName)
        byName[tunnel.name] = tunnel
    }
}
