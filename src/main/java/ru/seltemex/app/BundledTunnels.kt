package ru.seltemex.app

import android.content.Context
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader

/** Imports bundled .conf files from `assets/tunnels/`. */
object BundledTunnels {

    private const val ASSET_DIR = "tunnels"
    private const val CONF_SUFFIX = ".conf"

    /**
     * Imports every valid `*.conf` from `assets/tunnels/` that isn't already present and
     * wasn't explicitly deleted by the user. Returns the number of newly imported tunnels.
     * This only mutates [tunnels], persisted via [store].
     */
    fun import(context: Context, store: TunnelStore, tunnels: MutableList<WgTunnel>): Int {
        val files = try {
            // A missing or unreadable asset folder yields null and imports nothing; sorting fixes
            // the import order.
            context.assets.list(ASSET_DIR)?.filter { it.endsWith(CONF_SUFFIX, ignoreCase = true) }?.sorted()
        } catch (e: Exception) {
            null
        } ?: return 0

        var imported = 0
        for (file in files) {
            // Drops the suffix by length, so "Home.CONF" becomes "Home", matching the
            // case-insensitive filter.
            val name = file.dropLast(CONF_SUFFIX.length)
            if (Tunnel.isNameInvalid(name)) continue
            // Existing tunnels win, so a user-edited tunnel with the same name is never
            // overwritten.
            if (tunnels.any { it.name == name }) continue
            // Keeps a bundled tunnel the user removed from coming back on the next launch.
            if (store.isBundledDeleted(name)) continue

            val text = try {
                context.assets.open("$ASSET_DIR/$file").bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                continue
            }

            try {
                val config = Config.parse(BufferedReader(StringReader(text)))
                tunnels.add(WgTunnel(name, config, text, bundled = true))
                imported++
            } catch (e: Exception) {
                // Bad config file in assets — skip it rather than crash the app.
                continue
            }
        }

        // Saves only when something was added, avoiding a write on every start.
        if (imported > 0) store.save(tunnels)
        return imported
    }
}
