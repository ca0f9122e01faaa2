/*
 * Shared helpers for the screen tests. openEdit writes a test picture's uri and a 320x240 screen
 * size into the app preferences, builds AEdit, and polls with until while the main looper runs,
 * until the GraffitiView is in place. click, original and answer likewise let posted work finish
 * before returning. Results are read by drawing views into bitmaps with shot and comparing them
 * with difference or alike.
 */
package app.website.addquick.backgroundblur

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.website.addquick.backgroundblur.activity.AEdit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import prefs.PrefsHelper
import java.io.File

/** Shared steps of the screen tests: pictures, the edit screen, touches and pixels. */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun prefs() = PrefsHelper.getPreferences(context)

    /** A checkerboard of 8 px squares with a red left half, written as PNG; its file uri. */
    fun picture(width: Int = 400, height: Int = 300, name: String = "picture.png"): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (y in 0 until height) for (x in 0 until width) {
            // Example: pixel (10, 3) gives 10 / 8 + 3 / 8 = 1, which is odd, so it is a dark
            // square; for a 400 px width, x below 200 falls in the red half, and -1 is opaque
            // white.
            val light = (x / 8 + y / 8) % 2 == 0
            bitmap.setPixel(x, y, if (x < width / 2) (if (light) 0xFFFF4040 else 0xFF400000).toInt() else (if (light) -1 else 0xFF000000.toInt()))
        }
        val file = File(context.cacheDir, name)
        // PNG is lossless, so the decoded pixels match these exactly; Android ignores the quality
        // value for PNG.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Runs the main looper until [done], giving the IO dispatcher time to finish its part. */
    fun until(done: () -> Boolean) {
        // 400 rounds with 10 ms sleeps bound the wait to about four seconds plus looper work; the
        // final assert fails with "timed out".
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue("timed out", done())
    }

    /** Opens the edit screen on [uri] as ATop leaves it, and waits for the picture. */
    fun openEdit(uri: Uri = picture()): ActivityController<AEdit> {
        // commit writes synchronously, so AEdit reads these values when it is created just after.
        prefs().edit()
            .putString(context.getString(R.string.pref_image_uri), uri.toString())
            .putInt(context.getString(R.string.keyScreenWidth), 320)
            .putInt(context.getString(R.string.keyScreenHeight), 240)
            .commit()
        val controller = Robolectric.buildActivity(AEdit::class.java).setup()
        // Ready means the view has been added to the canvas and the progress layout has been
        // hidden.
        until { canvas(controller.get()).childCount > 0 && controller.get().findViewById<View>(R.id.progress_layout).visibility == View.GONE }
        return controller
    }

    fun canvas(edit: Activity): ViewGroup = edit.findViewById(R.id.canvas_layout)

    fun graffiti(edit: Activity): GraffitiView = canvas(edit).getChildAt(0) as GraffitiView

    /** Clicks a view and lets the coroutines it starts finish. */
    fun click(edit: Activity, id: Int) {
        edit.findViewById<View>(id).performClick()
        until { edit.findViewById<View>(R.id.progress_layout).visibility == View.GONE }
    }

    /** What the edit screen shows while the compare button is held: the picture without effect. */
    fun original(edit: Activity): Bitmap {
        val compare = edit.findViewById<View>(R.id.compare_original)
        touch(compare, MotionEvent.ACTION_DOWN, 1f, 1f)
        val shown = shot(graffiti(edit))
        touch(compare, MotionEvent.ACTION_UP, 1f, 1f)
        return shown
    }

    /** What the view shows, drawn into a bitmap. */
    fun shot(view: View): Bitmap {
        // The size is at least 1 because createBitmap throws on a zero width or height, which a
        // view that has not been laid out reports.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are the same, and metaState is 0; the event is recycled after
        // dispatch so it goes back to the pool.
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** One finger from (x0, y0) to (x1, y1) in [steps] moves. */
    fun drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 10) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0)
        // Example: 40 to 280 in 10 steps sends moves at x 64, 88, ... 280, each 24 px apart.
        for (i in 1..steps) touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps)
        touch(view, MotionEvent.ACTION_UP, x1, y1)
    }

    /** Two fingers at the given points; action is a masked action for pointer 1. */
    fun touch2(view: View, action: Int, x0: Float, y0: Float, x1: Float, y1: Float) {
        val now = SystemClock.uptimeMillis()
        val ids = arrayOf(MotionEvent.PointerProperties().apply { id = 0 }, MotionEvent.PointerProperties().apply { id = 1 })
        val coords = arrayOf(MotionEvent.PointerCoords().apply { x = x0; y = y0 }, MotionEvent.PointerCoords().apply { x = x1; y = y1 })
        // Two pointers, with ids 0 and 1, are given in that order; the precision values are 1 and
        // every flag is 0.
        val event = MotionEvent.obtain(now, now, action, 2, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** The sum of absolute channel differences between two same-sized regions. */
    fun difference(a: Bitmap, b: Bitmap, x0: Int = 0, y0: Int = 0, x1: Int = a.width, y1: Int = a.height): Long {
        var sum = 0L
        for (y in y0 until y1) for (x in x0 until x1) {
            val p = a.getPixel(x, y)
            val q = b.getPixel(x, y)
            // Shifts 0, 8 and 16 read blue, green and red, and alpha is ignored; 0xFF336699
            // against 0xFF336698 adds 1.
            for (shift in intArrayOf(0, 8, 16)) sum += Math.abs((p shr shift and 255) - (q shr shift and 255))
        }
        return sum
    }

    /** Whether two pixels differ by at most 2 in every colour channel. */
    fun alike(p: Int, q: Int) = intArrayOf(0, 8, 16).all { Math.abs((p shr it and 255) - (q shr it and 255)) <= 2 }

    /**
     * Only a's size is walked, so b must be at least that large.
     */
    fun alike(a: Bitmap, b: Bitmap) = (0 until a.height).all { y -> (0 until a.width).all { x -> alike(a.getPixel(x, y), b.getPixel(x, y)) } }

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses a button of the latest dialog; its listener runs from the main looper. */
    fun answer(which: Int) {
        latestDialog().getButton(which).performClick()
        // Idling the main looper runs the listener that the click posted.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
