/*
 * Persists tunnels in private SharedPreferences as one JSON array string, each entry holding name,
 * raw config text, split mode, split apps and bundled flag. load reparses each raw config and
 * skips entries that are incomplete or fail to parse. A second JSON string records the names of
 * deleted bundled tunnels.
 */
package ru.seltemex.app

import android.content.Context
import android.content.SharedPreferences
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import org.json.JSONArray
import org.json.JSONObject

class TunnelStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): List<WgTunnel> {
        // A missing key yields "[]", so a fresh install loads an empty list; a stored string that
        // isn't a JSON array throws out of load, since only per-entry parsing is caught.
        val json = prefs.getString(KEY_TUNNELS, "[]") ?: "[]"
        val list = mutableListOf<WgTunnel>()
        val arr = JSONArray(json)
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val name = obj.optString("name")
            val raw = obj.optString("config")
            if (name.isEmpty() || raw.isEmpty()) continue
            // Entries whose config fails to parse are skipped
            try {
                val config = Config.parse(BufferedReader(StringReader(raw)))
                // An unknown or missing mode name falls back to ALL rather than dropping the
                // entry.
                val splitMode = runCatching {
                    SplitMode.valueOf(obj.optString("split_mode", SplitMode.ALL.name))
                }.getOrDefault(SplitMode.ALL)
                // Empty package strings are skipped, and duplicates collapse in the set.
                val splitApps = buildSet {
                    obj.optJSONArray("split_apps")?.let { arrApps ->
                        for (j in 0 until arrApps.length()) {
                            val pkg = arrApps.optString(j)
                            if (pkg.isNotEmpty()) add(pkg)
                        }
                    }
                }
                list.add(
                    WgTunnel(
                        name,
                        config,
                        raw,
                        splitMode,
                        splitApps,
                        obj.optBoolean("bundled", false),
                    ),
                )
            } catch (_: Exception) {
            }
        }
        return list
    }

    fun save(tunnels: List<WgTunnel>) {
        val arr = JSONArray()
        tunnels.forEach {
            arr.put(
                JSONObject()
                    .put("name", it.name)
                    .put("config", it.rawConfig)
                    .put("split_mode", it.splitMode.name)
                    .put("split_apps", JSONArray(it.splitApps.sorted()))
                    .put("bundled", it.bundled),
            )
        }
        // apply writes to disk asynchronously, but reads through these preferences see the new
        // value at once.
        prefs.edit().putString(KEY_TUNNELS, arr.toString()).apply()
    }

    fun isBundledDeleted(name: String): Boolean = loadBundledDeleted().contains(name)

    /**
     * Rewrites the whole set each time; adding a name that is already recorded leaves it
     * unchanged.
     */
    fun markBundledDeleted(name: String) {
        val deleted = loadBundledDeleted().toMutableSet()
        deleted.add(name)
        val arr = JSONArray(deleted.sorted())
        prefs.edit().putString(KEY_BUNDLED_DELETED, arr.toString()).apply()
    }

    private fun loadBundledDeleted(): Set<String> {
        val json = prefs.getString(KEY_BUNDLED_DELETED, "[]") ?: "[]"
        return buildSet {
            // A stored string that isn't a JSON array yields an empty set instead of an error.
            try {
                val arr = JSONArray(json)
                for (i in 0 until arr.length()) {
                    val n = arr.optString(i)
                    if (n.isNotEmpty()) add(n)
                }
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "seltemex_tunnels"
        private const val KEY_TUNNELS = "tunnels_json"
        private const val KEY_BUNDLED_DELETED = "bundled_deleted_json"
    }
}
