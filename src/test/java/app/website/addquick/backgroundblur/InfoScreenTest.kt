/*
 * Robolectric tests of the info screen AInfo, built fresh for each test through setup. They press
 * its buttons and read the started intents, the result code and the views through Robolectric
 * shadows. The consent status lives on the one ConsentInformation that the UMP stub hands to every
 * context. That status and the auto-start setting outlive a single test, so the @After step puts
 * both back.
 */
package app.website.addquick.backgroundblur

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Switch
import app.website.addquick.backgroundblur.activity.AInfo
import com.google.android.gms.ads.AdView
import com.google.android.ump.UserMessagingPlatform
import common.AppUtils
import helper.AutoStartSettings
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import util.DpUtil

@RunWith(RobolectricTestRunner::class)
class InfoScreenTest {
    private val context get() = TestSupport.context
    private fun info() = Robolectric.buildActivity(AInfo::class.java).setup().get()
    /**
     * Writes the shared stub object, so the change is seen by every screen built afterwards, not
     * only the current one.
     */
    private fun consent(status: Int) { UserMessagingPlatform.getConsentInformation(context).consentStatus = status }
    private fun click(info: Activity, id: Int) = info.findViewById<View>(id).performClick()
    /**
     * Sends a back key-down and returns whether the activity reported the key as handled.
     */
    private fun back(info: Activity) = info.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    @After
    fun reset() {
        consent(0)
        AutoStartSettings.setEnabled(false)
    }

    @Test
    fun versionRateLinkAndBack() {
        val info = info()
        val shadow = shadowOf(info)
        assertEquals("1.0", info.findViewById<android.widget.TextView>(R.id.infoVersion).text.toString())
        click(info, R.id.infoRate)
        val rate = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        // The rate button opens a market link built from the app's own package name.
        assertEquals(Uri.parse("market://details?id=${context.packageName}"), rate.data)
        click(info, R.id.infoLink)
        val link = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(Uri.parse(context.getString(R.string.addquick_url_link)), link.data)
        click(info, R.id.infoBack)
        // The back button ends the screen with RESULT_OK, which TopScreenTest feeds back to ATop.
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertTrue(info.isFinishing)
    }

    @Test
    fun shareSendsAppNameOrToastsWhenNothingCanShare() {
        val info = info()
        click(info, R.id.infoShare)
        val share = shadowOf(info).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(context.getString(R.string.app_name)))
        // With checkActivities on, Robolectric only starts intents that some activity resolves;
        // nothing handles ACTION_SEND, so the second share must fall back to the share_error
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        click(info, R.id.infoShare)
        assertEquals(context.getString(R.string.share_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun privacyPolicyPageByConsentAndBackClosesIt() {
        val info = info()
        val container = info.findViewById<ViewGroup>(R.id.infoContainer)
        // Status 0 must load the addquick_url_pp_other page, and status 1 the addquick_url_pp_ja
        // page.
        for ((status, page) in listOf(0 to R.string.addquick_url_pp_other, 1 to R.string.addquick_url_pp_ja)) {
            consent(status)
            click(info, R.id.infoPrivacyPolicy)
            // The policy WebView is added as the container's last child, on top of its one
            // existing child.
            val web = container.getChildAt(container.childCount - 1) as WebView
            assertEquals(context.getString(page), shadowOf(web).lastLoadedUrl)
            // Back is handled while a page is open: it removes the WebView, leaving one child, and
            // keeps the screen running.
            assertTrue(back(info))
            assertEquals(1, container.childCount)
            assertFalse(info.isFinishing)
        }
        // With no page left open, back finishes the screen with RESULT_OK.
        back(info)
        assertTrue(info.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(info).resultCode)
    }

    @Test
    fun autoStartSwitchIsSaved() {
        val switch = info().findViewById<Switch>(R.id.infoAutoStartSwitch)
        for (on in listOf(true, false)) {
            switch.isChecked = on
            // The default !on is the opposite of the expected value, so a missing key fails the
            // check instead of passing by chance.
            assertEquals(on, TestSupport.prefs().getBoolean(context.getString(R.string.pref_auto_start), !on))
            assertEquals(on, AutoStartSettings.isEnabled())
        }
    }

    @Test
    fun consentButtonByStatusAndFormError() {
        val info = info()
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.infoConsent).visibility)
        click(info, R.id.infoConsent)
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.infoConsentLoading).visibility)
        // Idling runs the failure that the stub's loadConsentForm posted, and the screen answers
        // it with a dialog carrying consent_form_error.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = TestSupport.latestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(context.getString(R.string.consent_form_error), shadowOf(dialog).message.toString())
        consent(1)
        // Only a screen built after the status change is checked; it hides the consent button.
        assertEquals(View.GONE, info().findViewById<View>(R.id.infoConsent).visibility)
    }

    @Test
    fun bannerIsInfoUnitInBannerHeightSpace() {
        val info = info()
        val ad = info.findViewById<ViewGroup>(R.id.adViewContainer).getChildAt(0) as AdView
        assertEquals(context.getString(R.string.ad_info_banner_id), ad.adUnitId)
        // The ad space must be the banner height from AppUtils, in dp, converted to pixels by
        // DpUtil.
        val height = DpUtil.toPixel(AppUtils.getBannerHeight(context)).toInt()
        assertEquals(height, info.findViewById<View>(R.id.infoAdsSpace).layoutParams.height)
    }
}
