/*
 * Base class for the Robolectric UI tests. Each test first resets the app's static singletons,
 * then builds MainActivity through an ActivityController and works only through views, dialogs,
 * popup menus, toasts and shadowed activity results. The main looper is paused, so every helper
 * that clicks or presses ends with idle() to run the posted work, and waitUntil also gives the
 * backend's own threads real time to finish. The helpers build on each other: row() uses rows(),
 * status() uses row(), and importText() and pickFile() use click(), menu() and dialog(). start()
 * must run before any helper that reads main, because controller is lateinit.
 */
package ru.seltemex.app

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.wireguard.crypto.KeyPair
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import ru.seltemex.app.databinding.ItemTunnelBinding

/** Drives MainActivity under Robolectric the way a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * This is read on each access, so it is the application of the sandbox running the current
     * test.
     */
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Every start() replaces this, and restart() tears down the one it holds first.
     */
    private lateinit var controller: ActivityController<MainActivity>
    protected val main: MainActivity get() = controller.get()

    /** The app's singletons outlive a test in Robolectric's sandbox: each test starts as a new process. */
    @Before
    fun newProcess() {
        // This uses reflection on private static fields, so a renamed field fails at run time with
        // NoSuchFieldException, not at compile time. get(null) and set(null, ...) work only
        // because the fields are static.
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        (field(TunnelRegistry::class.java, "byName").get(null) as MutableMap<*, *>).clear()
        field(BackendHolder::class.java, "instance").set(null, null)
        ShadowVpnService.setPrepareResult(null) // the user allowed the VPN before
    }

    protected fun start(): MainActivity {
        // setup() takes the activity through create, start, postCreate, resume and visible, and
        // idle() then runs whatever those steps posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return main
    }

    protected fun restart(): MainActivity {
        // Only the activity is torn down, while the singletons and SharedPreferences stay. A
        // restart therefore shows what the app persisted and what is still held in memory.
        controller.pause().stop().destroy()
        return start()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [seconds] of emulated time pass on the main thread. */
    protected fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs the main thread until [done] holds, while the backend works on its own threads. */
    protected fun waitUntil(done: () -> Boolean) {
        // There are at most 1000 rounds of 20 ms emulated time plus 5 ms real sleep. That is about
        // 20 s of emulated time and at least 5 s of wall time before the test fails. The sleep
        // gives the backend threads real time, which emulated time does not.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(5)
        }
        fail("timed out")
    }

    protected fun text(id: Int): String = main.findViewById<TextView>(id)!!.text.toString()
    protected fun click(id: Int) { main.findViewById<View>(id)!!.performClick(); idle() }
    protected fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** The rows on screen now: laid out without running what waits on the main thread. */
    protected fun rows(): List<ItemTunnelBinding> {
        val list = main.findViewById<RecyclerView>(R.id.tunnelList)!!
        // Measuring with EXACTLY specs at the list's current size and then laying it out makes the
        // RecyclerView bind adapter changes into child views at once, without idling the looper.
        // This is how a row can be read inside whileBackendBusy.
        list.measure(exactly(list.width), exactly(list.height))
        list.layout(list.left, list.top, list.right, list.bottom)
        return (0 until list.childCount).map { ItemTunnelBinding.bind(list.getChildAt(it)) }
    }

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
    /**
     * Rows are matched by their displayed name, which DemoTunnel.displayName derives from the
     * tunnel name. single() fails when no row, or more than one row, shows that name.
     */
    protected fun row(name: String) = rows().single { it.tunnelName.text == DemoTunnel.displayName(name) }
    protected fun tunnel(name: String) = main.tunnels.single { it.name == name }
    protected fun status(name: String) = row(name).tunnelStatus.text.toString()

    /**
     * Robolectric keeps the last dialog shown, so this returns an earlier dialog if the action
     * opened none.
     */
    protected fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    protected fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    protected fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    protected fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        getButton(which).performClick()
        idle()
    }
    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()
    /**
     * This is null when no snackbar is on screen.
     */
    protected fun snackbar() = main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** Picks the item with this title from the popup menu on screen. */
    protected fun menu(title: Int) {
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // Items are matched by title text against the string resource, so two items with the same
        // title make single() fail.
        val item = (0 until menu.size()).map(menu::getItem).single { it.title == string(title) }
        // performIdentifierAction runs the menu's item listener the way a tap would.
        menu.performIdentifierAction(item.itemId, 0)
        idle()
    }

    protected fun rowMenu(name: String, title: Int) {
        row(name).tunnelMenu.performClick()
        menu(title)
    }

    /** Import button -> "from text" -> the dialog filled in -> Import. */
    protected fun importText(name: String, config: String) {
        click(R.id.importFab)
        menu(R.string.import_from_text)
        val dialog = dialog()
        dialog.findViewById<EditText>(R.id.importName)!!.setText(name)
        dialog.findViewById<EditText>(R.id.importConfig)!!.setText(config)
        dialog.press()
    }

    /** Import button -> "from file" -> the picker returns [name], whose content is [text] (null: unreadable). */
    protected fun pickFile(name: String, text: String?) {
        val uri = Uri.parse("content://docs/$name")
        Robolectric.setupContentProvider(PickedFiles::class.java, "docs")
        // When no stream is registered, opening the URI fails, which is how the unreadable case is
        // produced.
        if (text != null) shadowOf(app.contentResolver).registerInputStream(uri, text.byteInputStream())
        click(R.id.importFab)
        menu(R.string.import_from_file)
        // Robolectric does not open the picker. The test takes the intent the activity started and
        // answers it with the URI, as if the user had picked the file.
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /** Installs an app; with a [label] it has a launcher entry. */
    protected fun installApp(pkg: String, label: String? = null) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        // Only an app given a MAIN/LAUNCHER resolve entry has a label. The split-screen test lists
        // an app without one only after its system switch is turned on.
        if (label != null) pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
            nonLocalizedLabel = label
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo() }
        })
    }

    /** Runs [action] while the backend is busy, as a real VPN engine is for a moment: its calls wait. */
    protected fun whileBackendBusy(action: () -> Unit) = synchronized(BackendHolder.get(app)) { action() }

    /**
     * There is no idle() here, so the caller decides whether to read the transitional state or to
     * wait.
     */
    protected fun toggle(name: String) = row(name).tunnelSwitch.performClick()

    /**
     * Both checks are needed, because the status text alone could match while a transition is
     * still pending.
     */
    protected fun connected(name: String) =
        tunnel(name).transitionTarget == null && status(name) == string(R.string.status_connected)

    protected fun disconnected(name: String) =
        tunnel(name).transitionTarget == null && status(name) == string(R.string.status_disconnected)

    companion object {
        // This is generated once when the companion is initialised, so every conf() carries the
        // same private key. Tests can then search for it or replace it.
        val PRIVATE_KEY: String = KeyPair().privateKey.toBase64()

        // Each call makes a new peer key pair, so two configs also differ in their peer public
        // key; the endpoint is the only parameter.
        fun conf(endpoint: String = "home.vpn-vendor.example:51820") = """
            [Interface]
            PrivateKey = $PRIVATE_KEY
            Address = 10.8.0.2/32
            DNS = 10.8.0.1
            ListenPort = 51000

            [Peer]
            PublicKey = ${KeyPair().publicKey.toBase64()}
            Endpoint = $endpoint
            AllowedIPs = 0.0.0.0/0
            PersistentKeepalive = 25
        """.trimIndent()
    }
}

/** The document provider behind a file picked in the system's picker: it names the file. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * Any query gets one row holding the URI's last path segment as the display name, whatever
     * projection or selection is asked for.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * The remaining provider operations do nothing, because only the name query is used.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
