/*
 * Checks ImageLoader.loadBitmap, which must shrink a large picture to fit a maximum size and
 * return null for a file that does not exist.
 */
package app.website.addquick.backgroundblur

import android.net.Uri
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import utils.ImageLoader
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageLoaderTest {
    @Test
    fun largePictureIsHalvedWithinMaxSizeAndMissingFileIsNull() {
        val context = TestSupport.context
        val bitmap = ImageLoader.loadBitmap(context, TestSupport.picture(1000, 600, "large.png"), 300f)!!
        // 1000 / 2 = 500 is still over 300, while 1000 / 4 = 250 fits, and the height follows as
        // 600 / 4 = 150.
        assertEquals(250, bitmap.width)
        assertEquals(150, bitmap.height)
        assertNull(ImageLoader.loadBitmap(context, Uri.fromFile(File(context.cacheDir, "missing.png")), 300f))
    }
}
