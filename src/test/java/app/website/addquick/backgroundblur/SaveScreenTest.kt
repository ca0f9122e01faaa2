/*
 * Builds the save screen ASave with the picture's uri passed as a string in the SEND_IMAGE_URI
 * extra. It checks that the picture is shown, that the to-top button ends the screen with
 * RESULT_OK, and that back ends it with RESULT_CANCELED.
 */
package app.website.addquick.backgroundblur

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import app.website.addquick.backgroundblur.activity.ASave
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SaveScreenTest {
    private fun save(): ASave {
        val intent = Intent(TestSupport.context, ASave::class.java).putExtra("SEND_IMAGE_URI", TestSupport.picture().toString())
        return Robolectric.buildActivity(ASave::class.java, intent).setup().get()
    }

    @Test
    fun showsPictureToTopIsOkBackIsCanceled() {
        val save = save()
        assertNotNull((save.findViewById<ImageView>(R.id.saveImage).drawable as BitmapDrawable).bitmap)
        save.findViewById<View>(R.id.saveToTop).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(save).resultCode)
        assertTrue(save.isFinishing)

        // A second screen is needed because the first one is already finishing.
        val back = save()
        back.onBackPressed()
        assertTrue(back.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
    }
}
