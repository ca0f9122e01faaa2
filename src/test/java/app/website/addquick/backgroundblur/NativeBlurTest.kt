/*
 * Takes the GraffitiView of an opened edit screen and calls its nativeBlur and nativeCenterEffect
 * on small square bitmaps. The results are checked pixel by pixel against the source or against a
 * plain blur.
 */
package app.website.addquick.backgroundblur

import android.graphics.Bitmap
import android.graphics.Color
import app.website.addquick.backgroundblur.TestSupport.graffiti
import app.website.addquick.backgroundblur.TestSupport.openEdit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** libBackgroundBlur through GraffitiView's native methods. */
@RunWith(RobolectricTestRunner::class)
class NativeBlurTest {
    private fun bitmap(size: Int, color: Int) = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun blurSpreadsALonePixelOverItsRadiusAndKeepsAFlatPictureFlat() {
        val view = graffiti(openEdit().get())
        val source = bitmap(9, Color.BLACK)
        source.setPixel(4, 4, Color.WHITE)
        val output = bitmap(9, 0)
        // A white pixel at (4, 4) on black, blurred with 2 as the third argument, must light
        // exactly the 5x5 square 2..6 by 2..6, which matches the test name's radius.
        view.nativeBlur(source, output, 2, 3)
        for (y in 0 until 9) for (x in 0 until 9) {
            val inside = Math.abs(x - 4) <= 2 && Math.abs(y - 4) <= 2
            // Masking with 0xFFFFFF drops alpha, so only colour decides whether a pixel is lit.
            assertEquals("$x,$y", inside, output.getPixel(x, y) and 0xFFFFFF != 0)
            assertEquals(255, Color.alpha(output.getPixel(x, y)))
        }
        val flat = bitmap(9, 0xFF336699.toInt())
        view.nativeBlur(flat, output, 3, 5)
        // Averaging a single colour must give that colour back exactly, with no rounding drift.
        for (y in 0 until 9) for (x in 0 until 9) assertEquals(0xFF336699.toInt(), output.getPixel(x, y))
    }

    @Test
    fun centreEffectIsSharpAtTheCentreAndBlurredFarAway() {
        val view = graffiti(openEdit().get())
        val source = bitmap(16, Color.BLACK)
        // A one-pixel checkerboard, white where x + y is even, gives the most contrast, so any
        // blurring shows.
        for (y in 0 until 16) for (x in 0 until 16) if ((x + y) % 2 == 0) source.setPixel(x, y, Color.WHITE)
        val blurred = bitmap(16, 0)
        view.nativeBlur(source, blurred, 2, 6)
        val output = bitmap(16, 0)
        // With the centre at (3, 3), that pixel must equal the source, and the far corner (15, 15)
        // must equal the plain blur.
        view.nativeCenterEffect(source, output, 2, 6, 3, 3)
        assertEquals(source.getPixel(3, 3), output.getPixel(3, 3))
        assertEquals(blurred.getPixel(15, 15), output.getPixel(15, 15))
    }
}
