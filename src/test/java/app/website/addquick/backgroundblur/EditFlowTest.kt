/*
 * Drives AEdit under Robolectric through its start paths and results: the picker when no picture
 * is stored, unreadable pictures, the preview, saving through MediaStore, the back dialogs and the
 * ad banner. Each test builds a fresh activity, mostly through openEdit. Outcomes are checked
 * through started intents, toasts, view visibility and pixel differences. The private helpers read
 * the latest toast, the latest dialog's message and the preview bitmap. assertLeftForTop checks
 * that AEdit handed over to ATop and is finishing.
 */
package app.website.addquick.backgroundblur

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.website.addquick.backgroundblur.TestSupport.answer
import app.website.addquick.backgroundblur.TestSupport.canvas
import app.website.addquick.backgroundblur.TestSupport.click
import app.website.addquick.backgroundblur.TestSupport.context
import app.website.addquick.backgroundblur.TestSupport.difference
import app.website.addquick.backgroundblur.TestSupport.drag
import app.website.addquick.backgroundblur.TestSupport.graffiti
import app.website.addquick.backgroundblur.TestSupport.openEdit
import app.website.addquick.backgroundblur.TestSupport.original
import app.website.addquick.backgroundblur.TestSupport.shot
import app.website.addquick.backgroundblur.TestSupport.until
import app.website.addquick.backgroundblur.activity.AEdit
import app.website.addquick.backgroundblur.activity.ASave
import app.website.addquick.backgroundblur.activity.ATop
import com.google.android.gms.ads.AdView
import common.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import util.DpUtil
import java.io.File

/** Loading, the picker's and the save screen's results, preview, saving, back and ads. */
@RunWith(RobolectricTestRunner::class)
class EditFlowTest {
    /** A MediaStore that can't create a record. */
    class NoMediaProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
        override fun getType(uri: Uri): String? = null
        /**
         * The failed-save test relies on this null insert result to reach message_save_failed.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun visibility(edit: Activity, id: Int) = edit.findViewById<View>(id).visibility

    /**
     * CALL_TOP is read with a false default, so an intent without the extra matches callTop false.
     * On the ATop side, that extra decides whether auto-start may open the picker.
     */
    private fun assertLeftForTop(edit: Activity, callTop: Boolean) {
        val top = shadowOf(edit).nextStartedActivity
        assertEquals(ATop::class.java.name, top.component!!.className)
        assertEquals(callTop, top.getBooleanExtra("CALL_TOP", false))
        assertTrue(edit.isFinishing)
    }

    /**
     * This calls onKeyDown directly, so the returned Boolean tells whether AEdit consumed the back
     * key.
     */
    private fun back(edit: Activity) = edit.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    private fun dialogMessage() = shadowOf(TestSupport.latestDialog()).message.toString()

    /**
     * This fails with a cast error if the preview holds anything other than a BitmapDrawable.
     */
    private fun previewBitmap(edit: Activity) = (edit.findViewById<ImageView>(R.id.preview_image).drawable as BitmapDrawable).bitmap

    @Test
    fun withoutAPictureThePickerOpensAndItsResultLoads() {
        // A fresh test has no pref_image_uri stored, so AEdit starts with the picker.
        val edit = Robolectric.buildActivity(AEdit::class.java).setup().get()
        assertEquals(context.getString(R.string.message_select_image), toast())
        val pick = shadowOf(edit).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Sending the result back with the same intent that was started lets Robolectric deliver
        // it under AEdit's own request code.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, Intent().setData(TestSupport.picture()))
        // One child in the canvas means the graffiti view was built from the picked picture.
        assertEquals(1, canvas(edit).childCount)
        assertEquals(View.VISIBLE, visibility(edit, R.id.panel_brush))
        assertEquals(View.GONE, visibility(edit, R.id.panel_effect))
        // The first stroke already paints as Erase, the tool shown.
        val view = graffiti(edit)
        // Drags only reach the picture once the view has been laid out with a size.
        until { view.width > 0 }
        val original = original(edit)
        val before = shot(view)
        drag(view, 40f, 120f, 280f, 120f)
        // The band from 60 to 260 across and 110 to 130 down lies on the stroke from x 40 to 280
        // at y 120. Erasing must bring that band closer to the original picture than it was
        // before.
        assertTrue(difference(shot(view), original, 60, 110, 260, 130) < difference(before, original, 60, 110, 260, 130))
    }

    @Test
    fun picturesThatCantBeReadAndCancelledPicks() {
        // Nothing ever writes this cache file, so opening it fails.
        val missing = Uri.fromFile(File(context.cacheDir, "missing.png"))
        // From the picker: editing ends with the load-failed toast.
        var edit = Robolectric.buildActivity(AEdit::class.java).setup().get()
        var pick = shadowOf(edit).nextStartedActivityForResult.intent
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, Intent().setData(missing))
        assertEquals(context.getString(R.string.message_load_failed), toast())
        // Passing true checks that AEdit asks ATop not to open the picker again by itself.
        assertLeftForTop(edit, true)

        // Stored: the picker opens again.
        TestSupport.prefs().edit().putString(context.getString(R.string.pref_image_uri), missing.toString()).commit()
        edit = Robolectric.buildActivity(AEdit::class.java).setup().get()
        // The picker opens right after this toast; the first screen's ATop is also in the list.
        until { toast() == context.getString(R.string.message_select_image) }
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(edit).nextStartedActivityForResult.intent.action)
        // Nothing was loaded, so no graffiti view exists.
        assertEquals(0, canvas(edit).childCount)
        // A picture too thin for the effect layers can't be built into a view: the same.
        TestSupport.prefs().edit().putString(context.getString(R.string.pref_image_uri), TestSupport.picture(450, 4).toString()).commit()
        // The latest toast already reads message_select_image, so it is cleared to make the next
        // wait see a fresh one.
        ShadowToast.reset()
        edit = Robolectric.buildActivity(AEdit::class.java).setup().get()
        until { toast() == context.getString(R.string.message_select_image) }
        // The progress overlay must be gone again once loading has failed.
        assertEquals(View.GONE, visibility(edit, R.id.progress_layout))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(edit).nextStartedActivityForResult.intent.action)

        // A cancelled pick leaves for the top with no picture, and keeps editing with one.
        shadowOf(edit).callOnActivityResult(112, Activity.RESULT_CANCELED, null)
        // With no picture loaded, the cancel delivered under request code 112 ends editing and
        // hands over to ATop with CALL_TOP set.
        assertLeftForTop(edit, true)
        edit = openEdit().get()
        // The same cancel with a picture loaded through openEdit leaves AEdit running.
        shadowOf(edit).callOnActivityResult(112, Activity.RESULT_CANCELED, null)
        assertFalse(edit.isFinishing)
    }

    @Test
    fun doneShowsThePreviewAndBackAsksBeforeLeaving() {
        val edit = openEdit().get()
        // Done renders the edited picture into preview_layout.
        click(edit, R.id.button_done)
        assertEquals(View.VISIBLE, visibility(edit, R.id.preview_layout))
        val preview = previewBitmap(edit)
        assertFalse(preview.isRecycled)
        // The preview is wider than the fitted canvas, so its size is not limited to the on-screen
        // canvas.
        assertTrue(preview.width > canvas(edit).layoutParams.width)

        // With the preview open, back first asks whether to leave the preview.
        assertTrue(back(edit))
        assertEquals(context.getString(R.string.dialog_message_back), dialogMessage())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.GONE, visibility(edit, R.id.preview_layout))
        // Leaving the preview recycles its bitmap, so a reference held from before must not be
        // drawn again.
        assertTrue(preview.isRecycled)

        assertTrue(back(edit))
        // Back from editing asks about returning to the top, and a negative answer keeps AEdit
        // open.
        assertEquals(context.getString(R.string.dialog_message_top), dialogMessage())
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(edit.isFinishing)
        back(edit)
        answer(DialogInterface.BUTTON_POSITIVE)
        // This exit passes no CALL_TOP flag, unlike the exits after a failed load or a finished
        // save.
        assertLeftForTop(edit, false)
    }

    @Test
    fun saveWritesTheEditedPictureAndOpensTheSaveScreen() {
        val edit = openEdit().get()
        click(edit, R.id.button_done)
        val preview = previewBitmap(edit)
        click(edit, R.id.button_save)
        // The save screen is requested only after saving finishes, so the test waits for it.
        until { shadowOf(edit).peekNextStartedActivityForResult() != null }
        val save = shadowOf(edit).nextStartedActivityForResult.intent
        assertEquals(ASave::class.java.name, save.component!!.className)
        val uri = Uri.parse(save.getStringExtra("SEND_IMAGE_URI"))
        // The URI's authority is MediaStore's, so the picture went into the media store.
        assertEquals("media", uri.authority)
        val saved = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(preview.width, saved.width)
        assertEquals(preview.height, saved.height)
        // The total difference is divided by three values per pixel, so the bound holds whatever
        // the picture's size.
        assertTrue(difference(preview, saved) / (saved.width * saved.height * 3) < 8)

        // Back on the save screen returns to editing; "to top" leaves for the top.
        shadowOf(edit).receiveResult(save, Activity.RESULT_CANCELED, null)
        // A cancelled save screen closes the preview as well as returning to editing.
        assertEquals(View.GONE, visibility(edit, R.id.preview_layout))
        // The save screen's RESULT_OK is delivered under request code 222, and AEdit then leaves
        // for the top with CALL_TOP set.
        shadowOf(edit).callOnActivityResult(222, Activity.RESULT_OK, null)
        assertLeftForTop(edit, true)
    }

    @Test
    fun aFailedSaveSaysSoAndStaysOnThePreview() {
        // The provider is registered before the activity starts, so every MediaStore insert in
        // this test gets null.
        Robolectric.setupContentProvider(NoMediaProvider::class.java, MediaStore.AUTHORITY)
        val edit = openEdit().get()
        click(edit, R.id.button_done)
        click(edit, R.id.button_save)
        until { toast() == context.getString(R.string.message_save_failed) }
        // No save screen is requested after the failure.
        assertNull(shadowOf(edit).nextStartedActivityForResult)
        assertEquals(View.VISIBLE, visibility(edit, R.id.preview_layout))
    }

    @Test
    fun bannerOpensAreCountedAgainstTheLimit() {
        val edit = openEdit().get()
        val container = edit.findViewById<ViewGroup>(R.id.ad_view_container)
        // The banner is the container's first child.
        val ad = container.getChildAt(0) as AdView
        assertEquals(context.getString(R.string.ad_edit_banner_id), ad.adUnitId)
        // The ad space's height is the banner height in dp, converted with the system density and
        // truncated to whole pixels.
        assertEquals(DpUtil.toPixel(AppUtils.getBannerHeight(context)).toInt(), edit.findViewById<View>(R.id.edit_ads_space).layoutParams.height)
        val listener = ad.adListener!!
        // After one open short of ad_open_limit, recordBannerOpen still answers true, so the
        // following close keeps the banner.
        repeat(context.resources.getInteger(R.integer.ad_open_limit) - 1) { listener.onAdOpened() }
        listener.onAdClosed()
        assertEquals(1, container.childCount)
        // This open reaches the limit, so the next close removes the AdView from the container.
        listener.onAdOpened()
        listener.onAdClosed()
        assertEquals(0, container.childCount)
    }
}
