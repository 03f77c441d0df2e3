/*
 * Tests for the rules the jobs rest on. They cover how TunnelStore reads stored JSON, how
 * TrialStore charges time, and how WgTunnel builds the VPN config for split tunnelling. They also
 * cover how import, rename, VPN consent and the split screen reject or correct input. The store
 * and trial tests work on SharedPreferences and plain objects without an activity. The rest start
 * MainActivity or SplitTunnelActivity and read the toasts, dialogs and results these produce.
 */
package ru.seltemex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : AppTest() {

    /**
     * This is the preferences file TunnelStore reads; tests write broken values into it to see how
     * loading copes.
     */
    private fun tunnelsPrefs() = app.getSharedPreferences("seltemex_tunnels", Context.MODE_PRIVATE)

    @Test
    fun storeSkipsBadEntriesAndReadsAnUnknownSplitModeAsAll() {
        // Five entries, of which only one is valid. The others are an empty name, a missing
        // config, an unparsable config, and a plain string instead of an object; the valid one has
        // an unknown split mode and a blank app.
        val entries = JSONArray()
            .put(JSONObject().put("name", "Good").put("config", conf()).put("split_mode", "SOMETIMES")
                .put("split_apps", JSONArray(listOf("com.example.mail", ""))))
            .put(JSONObject().put("name", "").put("config", conf()))
            .put(JSONObject().put("name", "NoConfig"))
            .put(JSONObject().put("name", "Broken").put("config", "[Interface]\nAddress = nowhere"))
            .put("not a tunnel")
        tunnelsPrefs().edit().putString("tunnels_json", entries.toString()).commit()
        val good = TunnelStore(app).load().single()
        assertEquals("Good", good.name)
        // The unknown mode falls back to ALL and the blank package is dropped. Every other entry
        // is skipped without failing the load.
        assertEquals(SplitMode.ALL to setOf("com.example.mail"), good.splitMode to good.splitApps)
    }

    @Test
    fun storeKeepsDeletedBundledNamesAndReadsBrokenDataAsNone() {
        val store = TunnelStore(app)
        store.markBundledDeleted(DemoTunnel.NAME)
        store.markBundledDeleted("Other")
        // Marking a name twice does no harm.
        store.markBundledDeleted(DemoTunnel.NAME)
        assertTrue(store.isBundledDeleted(DemoTunnel.NAME) && store.isBundledDeleted("Other"))
        assertFalse(store.isBundledDeleted("Home"))
        // Unparsable JSON reads as nothing deleted rather than raising an error.
        tunnelsPrefs().edit().putString("bundled_deleted_json", "{broken").commit()
        assertFalse(store.isBundledDeleted(DemoTunnel.NAME))
    }

    @Test
    fun trialChargesWholeSecondsOnlyWhileUpNeverBelowZeroAndANewTrialResets() {
        val trial = TrialStore(app)
        val t0 = 1_000_000L
        // The first call starts the clock and returns the full 300 s.
        assertEquals(300L, trial.accountUp(true, t0))
        // 10.5 s later, 10 whole seconds are charged: 300 - 10 = 290.
        assertEquals(290L, trial.accountUp(true, t0 + 10_500))
        // Time spent down is not charged, and the next up call counts only from itself, so the
        // remainder stays at 290.
        assertEquals(290L, trial.accountUp(false, t0 + 100_000))
        assertEquals(290L, trial.accountUp(true, t0 + 200_000))
        // Another 700 s up would take the remainder below zero, so it stops at 0.
        assertEquals(0L, trial.accountUp(true, t0 + 900_000))
        assertEquals(0L, trial.remainingSeconds())

        // A new trial records the earliest next reset as now plus RESET_PERIOD_MS.
        trial.grantNewTrial(t0 + 900_000)
        assertEquals(t0 + 900_000 + TrialStore.RESET_PERIOD_MS, trial.resetAt())
        // After the grant, the full 300 s are back.
        assertEquals(300L, trial.accountUp(true, t0 + 960_000))
    }

    @Test
    fun vpnConfigCarriesTheSplitListsOfInstalledAppsAndThisApp() {
        installApp("com.example.mail")
        val config = Config.parse(BufferedReader(StringReader(conf())))
        val tunnel = WgTunnel("Home", config, conf())
        val pm = app.packageManager
        val self = app.packageName
        // In ALL mode the parsed config itself comes back, not a rebuilt one.
        assertSame(config, tunnel.configForVpn(pm, self))

        tunnel.splitMode = SplitMode.ONLY_SELECTED
        tunnel.splitApps = setOf("com.example.mail", "com.example.gone", self)
        val only = tunnel.configForVpn(pm, self)
        // The uninstalled package and the app's own package are both dropped from the included
        // list.
        assertEquals(setOf("com.example.mail"), only.`interface`.includedApplications)
        assertEquals(config.peers, only.peers)
        // The key, port and peers carry over unchanged into the rebuilt config.
        assertEquals(config.`interface`.keyPair.privateKey, only.`interface`.keyPair.privateKey)
        assertEquals(config.`interface`.listenPort, only.`interface`.listenPort)
        tunnel.splitApps = setOf("com.example.gone")
        // When no chosen app is installed, the included list holds only the app itself instead of
        // being empty.
        assertEquals(setOf(self), tunnel.configForVpn(pm, self).`interface`.includedApplications)

        tunnel.splitMode = SplitMode.ALL_EXCEPT_SELECTED
        tunnel.splitApps = setOf("com.example.mail", "com.example.gone")
        // In except mode the app's own package is added to the excluded list, and uninstalled
        // packages are dropped.
        assertEquals(setOf("com.example.mail", self), tunnel.configForVpn(pm, self).`interface`.excludedApplications)
    }

    @Test
    fun bundledImportSkipsPresentAndDeletedNames() {
        val store = TunnelStore(app)
        val tunnels = mutableListOf<WgTunnel>()
        // import returns how many bundled tunnels it added, and it adds them both to the list and
        // to the store.
        assertEquals(1, BundledTunnels.import(app, store, tunnels))
        assertTrue(tunnels.single().bundled)
        assertEquals(listOf(DemoTunnel.NAME), store.load().map { it.name })
        // A name already in the list is not imported again.
        assertEquals(0, BundledTunnels.import(app, store, tunnels))

        store.markBundledDeleted(DemoTunnel.NAME)
        // A name marked deleted is skipped even when the list is empty.
        assertEquals(0, BundledTunnels.import(app, store, mutableListOf()))
    }

    @Test
    fun importRefusesEmptyConfigsBadOrTakenNamesAndNamesTheConfigError() {
        start()
        importText("Home", " \n")
        // Each refusal is shown as a toast, and the last line checks that none of them changed the
        // tunnel list.
        assertEquals(string(R.string.error_empty_config), toast())
        importText("bad name!", conf())
        assertEquals(string(R.string.error_invalid_name), toast())
        importText(DemoTunnel.NAME, conf())
        assertEquals(string(R.string.error_name_exists), toast())

        importText("Home", conf().replace(PRIVATE_KEY, "not-a-key"))
        assertEquals(string(R.string.config_error_title), dialog().title())
        // A bad key is reported with its section, its key name and the reason.
        assertEquals(string(R.string.config_error_full, "Interface", "PrivateKey", string(R.string.config_error_invalid_key)),
            dialog().message())
        importText("Home", "[Tunnel]\n")
        // An unknown section has no key, so the shorter message reports it under "Config" with the
        // reason.
        assertEquals(string(R.string.config_error_section, "Config", string(R.string.config_error_unknown_section)),
            dialog().message())
        assertEquals(listOf(DemoTunnel.NAME), main.tunnels.map { it.name })
    }

    @Test
    fun fileImportSanitisesTheNameAndRefusesEmptyOrUnreadableFiles() {
        start()
        // A 15-character name is imported first so that the sanitised file name collides with it.
        importText("my-very-long-ho", conf())
        pickFile("my very long home.conf", conf())
        // "my very long home.conf" becomes "my-very-long-home", which is cut to 15 characters as
        // "my-very-long-ho". That name is taken, so its last two characters give way to "-2",
        // giving "my-very-long--2", still 15 characters.
        assertEquals("my-very-long--2", dialog().findViewById<EditText>(R.id.importName)!!.text.toString())
        pickFile("empty.conf", " \n")
        // A file holding only whitespace is refused with a toast.
        assertEquals(string(R.string.error_empty_file), toast())
        pickFile("gone.conf", null)
        assertEquals(string(R.string.error_read_file), toast())
    }

    @Test
    fun vpnConsentDeniedOrRefusedByTheBackendLeavesTheRowDown() {
        // A non-null prepare result means the system must ask the user for VPN consent.
        ShadowVpnService.setPrepareResult(Intent())
        start()
        toggle(DemoTunnel.NAME)
        assertEquals(string(R.string.status_connecting), status(DemoTunnel.NAME))
        // Cancelling the consent request leaves the row down and shows a snackbar.
        shadowOf(main).receiveResult(consentRequest(), Activity.RESULT_CANCELED, null)
        waitUntil { disconnected(DemoTunnel.NAME) }
        assertEquals(string(R.string.error_vpn_permission_denied), snackbar())

        // Allowed in the dialog, yet the backend still finds no VPN permission: its error is shown.
        toggle(DemoTunnel.NAME)
        shadowOf(main).receiveResult(consentRequest(), Activity.RESULT_OK, null)
        waitUntil { disconnected(DemoTunnel.NAME) }
        assertEquals(string(R.string.error_title), dialog().title())
        assertEquals(string(R.string.error_vpn_permission_denied), dialog().message())
    }

    @Test
    fun renameRefusesAnActiveTunnelAnInvalidOrATakenName() {
        start()
        importText("Home", conf())
        // Each case opens the rename dialog and checks the toast given for the rejected name.
        for ((name, error) in listOf("bad name!" to R.string.error_invalid_name, DemoTunnel.NAME to R.string.error_name_exists)) {
            rowMenu("Home", R.string.menu_rename)
            dialog().findViewById<EditText>(R.id.textInputEdit)!!.setText(name)
            dialog().press()
            assertEquals(string(error), toast())
        }
        toggle("Home")
        waitUntil { connected("Home") }
        rowMenu("Home", R.string.menu_rename)
        // A connected tunnel cannot be renamed; the menu item shows a toast instead.
        assertEquals(string(R.string.error_rename_active), toast())
        assertEquals(listOf(DemoTunnel.NAME, "Home"), main.tunnels.map { it.name })
    }

    @Test
    fun splitScreenSelectsVisibleAppsCountsListedOnesAndHidesTheListForAll() {
        installApp("com.example.mail", "Почта")
        installApp("com.example.maps", "Карты")
        installApp("com.example.service")
        val tunnel = WgTunnel("Home", Config.parse(BufferedReader(StringReader(conf()))), conf(),
            SplitMode.ALL_EXCEPT_SELECTED, setOf("com.example.gone"))
        val split = Robolectric.buildActivity(SplitTunnelActivity::class.java, SplitTunnelActivity.intent(app, tunnel)).setup().get()
        val apps = split.findViewById<RecyclerView>(R.id.appList)!!
        fun counter() = split.findViewById<TextView>(R.id.selectedCounter)!!.text.toString()
        // At first only the two apps with launcher labels are listed, and the counter ignores the
        // saved package that is not listed.
        waitUntil { apps.adapter!!.itemCount == 2 }
        assertEquals(split.getString(R.string.split_selected_count, 0), counter())

        split.findViewById<EditText>(R.id.searchInput)!!.setText("карт")
        // Select all selects only the apps the search leaves visible, so one app.
        split.findViewById<View>(R.id.selectAllButton)!!.performClick()
        split.findViewById<EditText>(R.id.searchInput)!!.setText("")
        assertEquals(split.getString(R.string.split_selected_count, 1), counter())
        split.findViewById<View>(R.id.showSystemSwitch)!!.performClick()
        waitUntil { apps.adapter!!.itemCount == 3 }
        split.findViewById<View>(R.id.selectAllButton)!!.performClick()
        // Clear all unselects every listed app.
        split.findViewById<View>(R.id.clearAllButton)!!.performClick()
        assertEquals(split.getString(R.string.split_selected_count, 0), counter())

        split.findViewById<View>(R.id.modeAll)!!.performClick()
        assertEquals(View.GONE, split.findViewById<View>(R.id.listSection)!!.visibility)
        assertEquals(View.VISIBLE, split.findViewById<View>(R.id.allModeHint)!!.visibility)
        // A back press here sets the activity's result, which is read next.
        split.onBackPressedDispatcher.onBackPressed()
        val result = shadowOf(split).resultIntent
        assertEquals(SplitMode.ALL.name, result.getStringExtra(SplitTunnelActivity.EXTRA_MODE))
        // The saved package that was never listed survives every selection change.
        assertEquals(listOf("com.example.gone"), result.getStringArrayListExtra(SplitTunnelActivity.EXTRA_APPS))
    }

    /** The system's "allow this VPN?" request that the app started. */
    private fun consentRequest(): Intent {
        while (true) {
            val started = shadowOf(main).nextStartedActivityForResult.intent
            // Runtime permission requests that the activity also started are skipped, so the first
            // other intent is the consent request.
            if (started.action != "android.content.pm.action.REQUEST_PERMISSIONS") return started
        }
    }
}
