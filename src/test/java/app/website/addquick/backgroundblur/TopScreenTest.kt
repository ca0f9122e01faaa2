/*
 * Robolectric tests of the start screen ATop. They cover the screen sizes it stores for the edit
 * screen, picking a picture, opening the info screen and auto-start. Results of started activities
 * are fed back with the shadow's receiveResult. The @After step turns auto-start off again because
 * the setting outlives a test.
 */
package app.website.addquick.backgroundblur

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import app.website.addquick.backgroundblur.activity.AEdit
import app.website.addquick.backgroundblur.activity.AInfo
import app.website.addquick.backgroundblur.activity.ATop
import helper.AutoStartSettings
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TopScreenTest {
    private val context get() = TestSupport.context
    private fun key(id: Int) = context.getString(id)
    /**
     * A null intent lets Robolectric build the activity with its default intent.
     */
    private fun top(intent: Intent? = null) = Robolectric.buildActivity(ATop::class.java, intent).setup().get()

    @After
    fun reset() = AutoStartSettings.setEnabled(false)

    @Test
    fun launcherOpensTopWhichStoresScreenSizes() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(ATop::class.java.name, launch.component!!.className)
        val res = top(launch).resources
        val metrics = res.displayMetrics
        // The stored height is the display height minus the edit screen's top bar, panel, tool bar
        // and ad heights.
        val bars = intArrayOf(R.dimen.edit_top_bar_height, R.dimen.edit_panel_height, R.dimen.edit_tool_bar_height, R.dimen.ads_height)
            .sumOf { res.getDimensionPixelSize(it) }
        val prefs = TestSupport.prefs()
        assertEquals(metrics.widthPixels, prefs.getInt(key(R.string.keyScreenWidth), -1))
        // The tool size preference starts equal to the screen width.
        assertEquals(metrics.widthPixels, prefs.getInt(key(R.string.pref_tool_size), -1))
        assertEquals(metrics.heightPixels - bars, prefs.getInt(key(R.string.keyScreenHeight), -1))
    }

    @Test
    fun pickedPictureOpensEditAndCancelStays() {
        val top = top()
        val shadow = shadowOf(top)
        top.findViewById<View>(R.id.topPick).performClick()
        val pick = shadow.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        // Clearing makes the later checks see only what handling the result starts.
        shadow.clearNextStartedActivities()
        // A canceled pick keeps the screen open and starts nothing.
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null)
        assertFalse(top.isFinishing)
        assertNull(shadow.nextStartedActivity)

        // The content uri is only stored as a string and passed on; nothing here opens it.
        val uri = Uri.parse("content://media/external/images/media/7")
        shadow.receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(uri.toString(), TestSupport.prefs().getString(key(R.string.pref_image_uri), null))
        assertEquals(AEdit::class.java.name, shadow.nextStartedActivity.component!!.className)
        assertTrue(top.isFinishing)
    }

    @Test
    fun infoOpensForResultAndReturnsHere() {
        val top = top()
        val shadow = shadowOf(top)
        top.findViewById<View>(R.id.topInfo).performClick()
        val info = shadow.nextStartedActivityForResult.intent
        assertEquals(AInfo::class.java.name, info.component!!.className)
        shadow.clearNextStartedActivities()
        shadow.receiveResult(info, Activity.RESULT_OK, Intent())
        assertFalse(top.isFinishing)
        assertNull(shadow.nextStartedActivity)
    }

    @Test
    fun autoStartOpensPickerUnlessCalledToTop() {
        TestSupport.prefs().edit().putBoolean(key(R.string.pref_auto_start), true).commit()
        // With auto-start on, the CALL_TOP extra must keep the picker closed, while a plain launch
        // opens it for a result.
        val called = top(Intent(context, ATop::class.java).putExtra("CALL_TOP", true))
        assertNull(shadowOf(called).nextStartedActivity)
        val launched = top()
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(launched).nextStartedActivityForResult.intent.action)
    }
}
