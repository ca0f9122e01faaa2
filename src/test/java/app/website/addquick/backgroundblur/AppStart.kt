/*
 * Resolves the launcher class by name from the package's launch intent, drives it to a visible
 * state and draws its decor view into an ARGB bitmap. Because the class comes from the manifest, a
 * change of start activity needs no edit here.
 */
package app.website.addquick.backgroundblur

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The README's start command, not a test: starts the manifest's launcher activity under
 * Robolectric and writes what the screen shows to a PNG.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() runs create, start and resume. visible() attaches the window so the decor view
        // gets a size, which createBitmap needs to be non-zero.
        val activity = Robolectric.buildActivity(type, launch).setup().visible().get()
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        // The relative path resolves against the working folder of the test run.
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${type.simpleName}; the screen is in $file")
    }
}
