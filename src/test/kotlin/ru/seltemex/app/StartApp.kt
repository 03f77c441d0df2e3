/*
 * Runs the app as its launcher would and leaves the result as files and console lines rather than
 * assertions. The launch activity is looked up from the package manager instead of being named in
 * code, so the test fails only if that lookup, the activity setup or the file write fails.
 */
package ru.seltemex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.seltemex.app.databinding.ItemTunnelBinding

/**
 * The README's start command: starts the app the way Android does, from the manifest's launcher
 * entry, writes a PNG of the screen it shows to target/main-screen.png and prints its tunnel rows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        // Running the posted work lets the list bind its rows before drawing.
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        // The NATIVE graphics mode makes this draw real pixels into the bitmap.
        screen.draw(Canvas(bitmap))
        val png = File("target/main-screen.png")
        // PNG ignores the quality value, and the target directory must already exist under the
        // working directory.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${type.simpleName}; screen written to $png")

        val list = activity.findViewById<RecyclerView>(R.id.tunnelList)!!
        for (i in 0 until list.childCount) {
            val row = ItemTunnelBinding.bind(list.getChildAt(i))
            // Each row prints its name, endpoint, status and split summary, joined by " | ".
            println(listOf(row.tunnelName, row.tunnelEndpoint, row.tunnelStatus, row.tunnelSplitValue).joinToString(" | ") { it.text })
        }
    }
}
