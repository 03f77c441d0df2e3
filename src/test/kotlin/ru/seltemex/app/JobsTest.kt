/*
 * End-to-end tests, one for each job a user can do. Each test starts MainActivity through AppTest
 * and acts on rows, menus and dialogs. It then checks the screen together with what the app
 * persisted through TunnelStore and TrialStore, or handed to the backend through BackendHolder.
 * Asynchronous steps such as connecting or loading statistics are awaited with waitUntil, while
 * steps that finish on the main thread are checked right after idle(). Two private helpers are
 * shared: exhaustTrial runs the demo trial down to zero, and chooseSplit drives
 * SplitTunnelActivity and hands its result back to MainActivity by hand.
 */
package ru.seltemex.app

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.wireguard.config.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One test for each job of the app, started from MainActivity and driven the way a user would. */
class JobsTest : AppTest() {

    @Test
    fun startShowsTheMainScreenWithTheBundledDemo() {
        start()
        val demo = row(DemoTunnel.NAME)
        assertEquals("demo.vpn-vendor.example:51820", demo.tunnelEndpoint.text)
        assertEquals(string(R.string.status_disconnected), demo.tunnelStatus.text)
        assertEquals(View.VISIBLE, demo.bundledBadge.visibility)
        // A fresh start shows the whole trial as 5 minutes 0 seconds.
        assertEquals(string(R.string.trial_remaining, 5, 0), text(R.id.trialLine))
        assertEquals(View.GONE, main.findViewById<View>(R.id.emptyView)!!.visibility)
        for (id in listOf(R.id.adLine, R.id.siteLine, R.id.supportButton, R.id.importFab))
            assertEquals(View.VISIBLE, main.findViewById<View>(id)!!.visibility)
    }

    @Test
    fun importFromTextAddsAndSavesTheTunnel() {
        start()
        importText("Home", conf())
        assertEquals("home.vpn-vendor.example:51820", row("Home").tunnelEndpoint.text)
        assertEquals(string(R.string.imported_ok, "Home"), snackbar())
        // A new TunnelStore reads what was persisted, so this checks the saved data rather than
        // the in-memory list.
        assertTrue(TunnelStore(app).load().any { it.name == "Home" })
    }

    @Test
    fun importFromFilePrefillsTheDialogWithTheFile() {
        start()
        pickFile("my home.conf", conf())
        val dialog = dialog()
        // The picked name "my home.conf" comes back without its extension and with the space
        // turned into a hyphen.
        assertEquals("my-home", dialog.findViewById<EditText>(R.id.importName)!!.text.toString())
        assertEquals(conf().lines()[1], dialog.findViewById<EditText>(R.id.importConfig)!!.text.lines()[1])
        dialog.press()
        assertEquals("home.vpn-vendor.example:51820", row("my-home").tunnelEndpoint.text)
    }

    @Test
    fun connectAndDisconnectGoThroughTheBackend() {
        start()
        importText("Home", conf())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)

        // Inside the lock, the click has been handled but the backend has not finished, so the row
        // must show the transitional connecting text.
        whileBackendBusy {
            toggle("Home")
            assertEquals(string(R.string.status_connecting), status("Home"))
        }
        // The status and the notification are awaited together, since they are not guaranteed to
        // appear in the same looper turn.
        waitUntil { connected("Home") && notifications.allNotifications.isNotEmpty() }
        assertEquals(setOf("Home"), BackendHolder.get(app).runningTunnelNames)
        assertEquals(string(R.string.notification_connected, "Home"),
            shadowOf(notifications.allNotifications.single()).contentText)

        whileBackendBusy {
            toggle("Home")
            assertEquals(string(R.string.status_disconnecting), status("Home"))
        }
        waitUntil { disconnected("Home") && notifications.allNotifications.isEmpty() }
        assertEquals(emptySet<String>(), BackendHolder.get(app).runningTunnelNames)
    }

    @Test
    fun detailsShowTheConfigStatisticsAndTheKeyOnlyWhenAsked() {
        start()
        importText("Home", conf())
        toggle("Home")
        waitUntil { connected("Home") }
        row("Home").root.performClick()
        val dialog = dialog()
        val details = dialog.findViewById<TextView>(R.id.detailsText)!!
        // The statistics arrive asynchronously after the dialog opens.
        waitUntil { details.text.contains(string(R.string.stats_header)) }
        for (line in listOf(string(R.string.status_connected), "[Interface]", string(R.string.details_port, 51000),
            "[Peer] 1", string(R.string.details_keepalive, 25), string(R.string.details_config_header)))
            assertTrue(line, details.text.contains(line))
        // The private key stays out of the text until the checkbox asks for it.
        assertFalse(details.text.contains(PRIVATE_KEY))

        dialog.findViewById<CheckBox>(R.id.showPrivate)!!.performClick()
        waitUntil { details.text.contains(PRIVATE_KEY) }

        toggle("Home")
        waitUntil { disconnected("Home") }
        dialog.findViewById<View>(R.id.refreshStats)!!.performClick()
        // Once the tunnel is down, a refresh removes the statistics section.
        waitUntil { !details.text.contains(string(R.string.stats_header)) }
    }

    @Test
    fun renameUpdatesListRegistryAndStoreAndDropsTheBundledName() {
        start()
        rowMenu(DemoTunnel.NAME, R.string.menu_rename)
        val dialog = dialog()
        dialog.findViewById<EditText>(R.id.textInputEdit)!!.setText("Sample")
        dialog.press()
        val renamed = tunnel("Sample")
        // intern returns the instance already registered under the name. Getting back the same
        // object proves that the registry now keys the renamed tunnel by its new name.
        assertSame(renamed, TunnelRegistry.intern(WgTunnel("Sample", renamed.config, renamed.rawConfig)))
        // The store holds only the new name. The restart below then shows that the bundled demo is
        // not imported again under its old name.
        assertEquals(listOf("Sample"), TunnelStore(app).load().map { it.name })

        restart()
        assertEquals(listOf("Sample"), main.tunnels.map { it.name })
    }

    @Test
    fun deleteBringsTheTunnelDownAndTheBundledOneStaysDeleted() {
        start()
        importText("Home", conf())
        toggle("Home")
        waitUntil { connected("Home") }
        rowMenu("Home", R.string.menu_delete)
        assertEquals(string(R.string.delete_message, "Home"), dialog().message())
        dialog().press()
        // Deleting a connected tunnel brings it down first, and the deletion finishes
        // asynchronously.
        waitUntil { main.tunnels.size == 1 }
        assertEquals(emptySet<String>(), BackendHolder.get(app).runningTunnelNames)
        // Re-importing the deleted name with a different endpoint shows the new endpoint, so
        // nothing of the deleted tunnel stayed registered under that name.
        importText("Home", conf("office.vpn-vendor.example:51820"))
        assertEquals("office.vpn-vendor.example:51820", row("Home").tunnelEndpoint.text)

        for (name in listOf("Home", DemoTunnel.NAME)) {
            rowMenu(name, R.string.menu_delete)
            dialog().press()
        }
        waitUntil { main.tunnels.isEmpty() }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyView)!!.visibility)
        // With no tunnels left, the empty view replaces the list and the trial line is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.trialLine)!!.visibility)
        assertTrue(TunnelStore(app).load().isEmpty())

        restart()
        // The bundled demo stays deleted across the restart.
        assertTrue(main.tunnels.isEmpty())
    }

    @Test
    fun splitTunnelingChoiceReachesTheRowTheStoreAndTheBackend() {
        installApp("com.example.mail", "Почта")
        installApp("com.example.maps", "Карты")
        start()
        importText("Home", conf())
        val split = chooseSplit("Home", R.id.modeOnlySelected) { apps ->
            waitUntil { apps.childCount == 2 }
            findViewById<EditText>(R.id.searchInput)!!.setText("поч")
            waitUntil { apps.childCount == 1 }
        }
        assertEquals(split.getString(R.string.split_selected_count, 1), split.findViewById<TextView>(R.id.selectedCounter)!!.text)
        assertEquals(string(R.string.split_summary_selected, 1), row("Home").tunnelSplitValue.text)
        val stored = TunnelStore(app).load().single { it.name == "Home" }
        // The store keeps both the mode and the chosen package.
        assertEquals(SplitMode.ONLY_SELECTED to setOf("com.example.mail"), stored.splitMode to stored.splitApps)

        toggle("Home")
        waitUntil { connected("Home") }
        // Only the selected app reaches the config the backend runs.
        assertEquals(setOf("com.example.mail"), backendConfig("Home").`interface`.includedApplications)
    }

    @Test
    fun demoTrialCountsOnlyWhileUpAndEnds() {
        start()
        toggle(DemoTunnel.NAME)
        waitUntil { connected(DemoTunnel.NAME) }
        pass(60)
        val left = TrialStore(app).remainingSeconds()
        // 300 s minus the 60 s passed gives 240. The range allows for the emulated time waitUntil
        // spent in 20 ms steps and for rounding to whole seconds.
        assertTrue("$left", left in 238..241)
        assertEquals(string(R.string.trial_remaining, left / 60, left % 60), text(R.id.trialLine))

        toggle(DemoTunnel.NAME)
        waitUntil { disconnected(DemoTunnel.NAME) }
        pass(60)
        // A minute spent down leaves the remainder unchanged.
        assertEquals(left, TrialStore(app).remainingSeconds())

        exhaustTrial()
        assertEquals(string(R.string.trial_ended_title), dialog().title())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.newTrialButton)!!.visibility)

        toggle(DemoTunnel.NAME)
        // Switching the demo on with no trial left shows a dialog instead of connecting; the
        // switch stays off and nothing runs.
        assertEquals(string(R.string.trial_exhausted_title), dialog().title())
        assertFalse(row(DemoTunnel.NAME).tunnelSwitch.isChecked)
        assertEquals(emptySet<String>(), BackendHolder.get(app).runningTunnelNames)

        click(R.id.newTrialButton)
        // The first new trial is granted at once and restores 5:00.
        assertEquals(string(R.string.trial_reset_done), toast())
        assertEquals(string(R.string.trial_remaining, 5, 0), text(R.id.trialLine))

        exhaustTrial()
        click(R.id.newTrialButton)
        // A second request within the reset period is refused with a wait dialog, and the demo
        // stays down.
        assertEquals(string(R.string.trial_reset_wait_title), dialog().title())
        assertEquals(string(R.string.status_disconnected), status(DemoTunnel.NAME))
    }

    @Test
    fun contactDialogCopiesWritesAndOpensTheSite() {
        start()
        click(R.id.adLine)
        val dialog = dialog()
        assertEquals(string(R.string.contact_order_title), dialog.title())
        assertEquals("order@vpn-vendor.example", dialog.findViewById<TextView>(R.id.contactEmail)!!.text.toString())

        dialog.findViewById<View>(R.id.copyButton)!!.performClick()
        // Copy puts the email on the clipboard as the first clip item and confirms with a toast.
        assertEquals("order@vpn-vendor.example",
            app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals(string(R.string.contact_copied), toast())
        dialog.findViewById<View>(R.id.mailButton)!!.performClick()
        // The mail button starts a SENDTO intent and the site button a VIEW of the site's URL.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).nextStartedActivity.action)
        dialog.findViewById<View>(R.id.siteButton)!!.performClick()
        assertEquals("https://vpn-vendor.example/", shadowOf(app).nextStartedActivity.dataString)
        dialog.findViewById<View>(R.id.closeButton)!!.performClick()
        // Close dismisses the dialog.
        assertFalse(dialog.isShowing)

        click(R.id.supportButton)
        // The support button opens the same contact dialog, with the support email instead of the
        // order email.
        assertEquals("support@vpn-vendor.example", dialog().findViewById<TextView>(R.id.contactEmail)!!.text.toString())
        click(R.id.siteLine)
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun tunnelsSplitSettingsAndDeletedBundledNamesSurviveARestart() {
        installApp("com.example.mail", "Почта")
        start()
        importText("Home", conf())
        // With one labelled app installed, the first row is that app, so ALL_EXCEPT_SELECTED is
        // saved with it alone.
        chooseSplit("Home", R.id.modeAllExcept) { apps -> waitUntil { apps.childCount == 1 } }
        rowMenu(DemoTunnel.NAME, R.string.menu_delete)
        dialog().press()
        waitUntil { main.tunnels.size == 1 }

        restart()
        val home = tunnel("Home")
        assertEquals(listOf("Home"), main.tunnels.map { it.name })
        // The mode and the apps come back from the store after the restart.
        assertEquals(SplitMode.ALL_EXCEPT_SELECTED to setOf("com.example.mail"), home.splitMode to home.splitApps)
        assertEquals(string(R.string.split_summary_except, 1), row("Home").tunnelSplitValue.text)
    }

    private fun exhaustTrial() {
        toggle(DemoTunnel.NAME)
        waitUntil { connected(DemoTunnel.NAME) }
        // Passing TRIAL_SECONDS of emulated time while connected uses up the whole trial, and the
        // app then brings the demo down by itself.
        pass(TrialStore.TRIAL_SECONDS)
        waitUntil { disconnected(DemoTunnel.NAME) }
        assertEquals(0L, TrialStore(app).remainingSeconds())
    }

    /** The row's split line -> SplitTunnelActivity: a mode, the first app listed once [ready], Save. */
    private fun chooseSplit(name: String, mode: Int, ready: SplitTunnelActivity.(RecyclerView) -> Unit): SplitTunnelActivity {
        // The row's split line starts SplitTunnelActivity for a result. Robolectric records the
        // intent but does not launch the activity, so the test builds the activity from that
        // intent.
        row(name).tunnelSplitRow.performClick()
        idle()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val split = Robolectric.buildActivity(SplitTunnelActivity::class.java, request).setup().get()
        split.findViewById<View>(mode)!!.performClick()
        val apps = split.findViewById<RecyclerView>(R.id.appList)!!
        split.ready(apps)
        // The first child is the first listed app once ready has waited for or filtered the list.
        apps.getChildAt(0).performClick()
        // This fires the toolbar item with id 1, the Save action, which sets the result and
        // finishes the activity.
        split.findViewById<MaterialToolbar>(R.id.toolbar)!!.menu.performIdentifierAction(1, 0)
        assertTrue(split.isFinishing)
        // The result is passed to MainActivity as the system would pass it after the activity
        // finishes.
        shadowOf(main).receiveResult(request, shadowOf(split).resultCode, shadowOf(split).resultIntent)
        // The activity is returned so that callers can still read its views and strings after it
        // has finished.
        return split
    }

    /** The config the backend stand-in was given for a running tunnel. */
    private fun backendConfig(name: String): Config {
        val backend = BackendHolder.get(app)
        // This reads the backend's private "running" field, a map from tunnel name to Config, so a
        // renamed field breaks it at run time.
        val running = backend.javaClass.getDeclaredField("running").apply { isAccessible = true }
        return (running.get(backend) as Map<*, *>)[name] as Config
    }
}
