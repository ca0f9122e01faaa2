/*
 * Runs the info screen: back, rate, share, link, privacy-policy and consent rows, the app version,
 * an auto-start switch stored in preferences, and an optional adaptive banner. binding is inflated
 * first in onCreate, because both initAds and initViews read views from it. A two-value state
 * field records whether a privacy-policy WebView has been pushed onto infoContainer. Back handling
 * then either pops that WebView or finishes with RESULT_OK. The consent status from gdprHelper
 * decides whether the consent row is shown and which policy URL loads.
 */
package app.website.addquick.backgroundblur.activity

import prefs.PrefsHelper
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import common.AdMobSettings
import common.AppUtils
import app.website.addquick.backgroundblur.R
import databinding.ActivityInfoBinding
import helper.AutoStartSettings
import util.DpUtil
import helper.GdprHelper

class AInfo : Activity(), View.OnClickListener {
    /**
     * Counts onAdOpened callbacks for this activity instance only. Reaching the max_ad_open_count
     * integer resource turns adsEnabled off.
     */
    private var openCount = 0

    /**
     * Refreshed by AppUtils.canShowBanner on each load and by AppUtils.recordBannerOpen on each
     * open. onAdClosed clears the banner views when it is false.
     */
    private var adsEnabled = true

    /**
     * Assigned only in initAds, after the AdMob check passes, so it stays uninitialized when ads
     * are disabled.
     */
    private lateinit var adView: AdView
    private var infoContainer: FrameLayout? = null
    private lateinit var gdprHelper: GdprHelper
    private lateinit var binding: ActivityInfoBinding

    /**
     * Plain marker values for currentState. Only the fact that they differ matters.
     */
    private val stateWebView = 222
    private val stateHome = 221
    /**
     * Becomes stateWebView only after openPrivacyPolicy adds and loads a WebView, so handleBack
     * removes that top child.
     */
    private var currentState = stateHome

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initAds(binding.infoAdsSpace, binding.adViewContainer, getString(R.string.ad_info_banner_id))
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    // KEY
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is always consumed here, so the default finish cannot bypass handleBack. Other keys
        // return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK: Navigate back or exit
            handleBack()
            return true
        }
        return false
    }

    private fun handleBack() {
        // From home, back finishes with a result. From the WebView state, it drops the last child
        // of infoContainer, which is the WebView added in openPrivacyPolicy.
        if (currentState == stateHome)
            returnToMain()
        else if (currentState == stateWebView) {
            currentState = stateHome
            infoContainer!!.removeViewAt(infoContainer!!.childCount - 1)
        }
    }

    // CONSENT FORM
    private fun showConsentForm() {
        // The loading indicator's visibility works as a guard: a second tap while it is visible
        // does nothing. Both the closed and failed callbacks hide it again.
        if (binding.infoConsentLoading.visibility == View.GONE) {
            binding.infoConsentLoading.visibility = View.VISIBLE
            gdprHelper.showForm(
                this, isBannerType = true,
                onConsentFormClosed = {
                    binding.infoConsentLoading.visibility = View.GONE
                }, onConsentFormFailed = {
                    binding.infoConsentLoading.visibility = View.GONE
                    showConsentErrorDialog()
                })
        }
    }

    private fun returnToMain() {
        val intent = Intent(applicationContext, ATop::class.java)
        // The intent naming ATop is handed back as result data for the caller, not started here.
        setResult(RESULT_OK, intent)
        finish()
    }

    private val adSize: AdSize
        get() {
            val metrics = AppUtils.getDisplayMetrics(this)
            val density = metrics.density
            // Before layout the container width is 0, so the screen width is used instead. For
            // example, 1080 px at density 2.625 gives an adWidth of 411 dp.
            var adWidthPixels = binding.adViewContainer.width.toFloat()
            if (adWidthPixels == 0f) adWidthPixels = metrics.widthPixels.toFloat()
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    private fun initViews() {
        // GDPR
        gdprHelper = GdprHelper()
        val consentStatus: Int = gdprHelper.consentStatus(this)
        // Any status other than 1 shows the consent row. The same value 1 also selects the
        // addquick_url_pp_ja policy URL.
        if (consentStatus != 1)
            findViewById<View>(R.id.infoConsent).visibility = View.VISIBLE

        findViewById<View>(R.id.infoBack).setOnClickListener(this)
        findViewById<View>(R.id.infoRate).setOnClickListener(this)
        findViewById<View>(R.id.infoShare).setOnClickListener(this)
        findViewById<View>(R.id.infoLink).setOnClickListener(this)
        findViewById<View>(R.id.infoPrivacyPolicy).setOnClickListener(this)
        findViewById<View>(R.id.infoAutoStart).setOnClickListener(this)
        findViewById<View>(R.id.infoConsent).setOnClickListener(this)

        infoContainer = findViewById<FrameLayout>(R.id.infoContainer)

        // Version
        setVersionText()

        // Auto start

        var autoStart = false

        // Get auto start status
        try {
            val preferences = PrefsHelper.getPreferences(applicationContext)
            val key = getString(R.string.pref_auto_start)
            // If reading preferences throws, autoStart stays false and the switch shows unchecked.
            autoStart = preferences.getBoolean(key, false)
        } catch (ex: Exception) {
            // Ignore
        }

        // This is set before the listener is attached, so restoring the saved value does not call
        // saveAutoStartState.
        binding.infoAutoStartSwitch.isChecked = autoStart

        binding.infoAutoStartSwitch.setOnCheckedChangeListener { compoundButton: CompoundButton?, checked: Boolean
            -> saveAutoStartState(checked)
        }
    }

    // PLAY STORE ----------------------------------------------
    private fun openPlayStore(): Boolean {
        var result = true
        try {
            val uri = "market://details?id=" + packageName
            // Any exception from startActivity, such as no app handling market URIs, makes this
            // return false. onClick ignores the result.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (ex: Exception) {
            result = false
        }
        return result
    }


    private fun loadBannerAd(adLayout: RelativeLayout, adUnitId: String) {
        // Re-checked with the current time on every load. When it is false, no ad unit or size is
        // set and nothing is requested.
        adsEnabled = AppUtils.canShowBanner(applicationContext, System.currentTimeMillis())
        if (!adsEnabled) {
            return
        }
        adView.adUnitId = adUnitId
        adView.setAdSize(adSize)
        val request = AdRequest.Builder().build()
        // Close this ad app session
        adView.adListener = object : AdListener() {
            override fun onAdClicked() {}

            override fun onAdClosed() {
                // Views are cleared only when an earlier open has already disabled ads.
                if (!adsEnabled) {
                    adView.removeAllViews()
                    adLayout.removeAllViews()
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {}

            override fun onAdOpened() {
                openCount++
                adsEnabled = AppUtils.recordBannerOpen(applicationContext, System.currentTimeMillis())
                // Both the recorded state and the per-activity counter can disable ads. With
                // max_ad_open_count at 3, the third open sets adsEnabled to false even if
                // recordBannerOpen returned true.
                if (openCount >= resources.getInteger(R.integer.max_ad_open_count)) adsEnabled = false
            }
        }
        adView.loadAd(request)
    }

    private fun showConsentErrorDialog() {
        // Wrapped in Theme_Material_Dialog so the dialog uses that style whatever the activity
        // theme. The OK button only dismisses it.
        val dlg = AlertDialog.Builder(
            ContextThemeWrapper(
                this,
                android.R.style.Theme_Material_Dialog)
        )
        dlg.setMessage(getString(R.string.consent_form_error))
        dlg.setPositiveButton(getString(R.string.dialog_ok)) { dialogInterface, i -> }
        dlg.create()
        dlg.show()
    }

    private fun initAds(adLayout: RelativeLayout, adContainer: RelativeLayout, adUnitId: String) {
        // When ads are off, adView is never created and loadBannerAd is never reached.
        if (!AdMobSettings.isAdEnabled(this)) return  // ADS

        // Set container size
        val lParam = adLayout.layoutParams
        // Reserves the banner height, converted from dp to pixels, in the outer layout. The AdView
        // itself goes into adContainer.
        lParam.height = DpUtil.toPixel(AppUtils.getBannerHeight(applicationContext)).toInt()

        // Create view
        adView = AdView(this)

        // Add to container
        adContainer.addView(adView)

        // Load the banner
        loadBannerAd(adContainer, adUnitId)
    }

    private fun setVersionText() {
        var versionName = ""
        try {
            // If getPackageInfo throws, the stack trace is printed and the initial versionName is
            // shown unchanged.
            val info = packageManager.getPackageInfo(this.packageName, 0)
            versionName = info.versionName
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val version = findViewById<TextView>(R.id.infoVersion)
        version.text = versionName
    }

    private fun openPrivacyPolicy() {
        // A NullPointerException while building, adding or loading the WebView, such as from a
        // null infoContainer, falls back to an external browser through ACTION_VIEW.
        try {
            // WebView is created only when needed
            val webView = WebView(this)

            // Add to main container
            infoContainer!!.addView(
                webView,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )

            // Load page
            var url = Uri.parse(getString(R.string.addquick_url_pp_ja)).toString()
            // If reading consent throws, the default addquick_url_pp_ja URL is kept. Status 1
            // selects it, and any other status selects addquick_url_pp_other.
            try {
                val consentStatus: Int = gdprHelper.consentStatus(this)
                url =
                    if (consentStatus == 1)
                        Uri.parse(getString(R.string.addquick_url_pp_ja)).toString()
                    else
                        Uri.parse(getString(R.string.addquick_url_pp_other)).toString()
            } catch (ex: Exception) {
                // Ignore
            }
            webView.loadUrl(url)

            // Set last, so back pops the container only once a WebView has been added and loaded.
            currentState = stateWebView
        } catch (ex: NullPointerException) {
            // Open external browser
            var uri = Uri.parse(getString(R.string.addquick_url_pp_ja))
            try {
                // Same consent rule as the WebView route: status 1 opens addquick_url_pp_ja, any
                // other status opens addquick_url_pp_other, and an exception keeps the default.
                val consentStatus: Int = gdprHelper.consentStatus(this)
                uri = if (consentStatus == 1)
                    Uri.parse(getString(R.string.addquick_url_pp_ja))
                else
                    Uri.parse(getString(R.string.addquick_url_pp_other))
            } catch (net_ex: Exception) {
                // Ignore
            }

            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    private fun saveAutoStartState(enabled: Boolean) {
        // Applied before the preference write. A failure while writing preferences is swallowed
        // and does not undo this call.
        AutoStartSettings.setEnabled(enabled)

        try {
            // Save into preferences
            val preferences = PrefsHelper.getPreferences(applicationContext)
            val editor = preferences.edit()
            val key = getString(R.string.pref_auto_start)
            editor.putBoolean(key, enabled)
            // commit writes synchronously on the calling thread, which is the UI thread in the
            // switch listener.
            editor.commit()
        } catch (ex: Exception) {
            // Ignore
        }
    }

    private fun shareApp() {
        val uri = "https://play.google.com/store/apps/details?id=" + packageName

        val intent = Intent()
        intent.setAction(Intent.ACTION_SEND)
        intent.setType("text/plain")

        // trimIndent strips the shared indentation, leaving two lines: the app name followed by
        // (Android App), then the store URL.
        val textToSend = """
            ${getString(R.string.app_name)}(Android App)
            $uri
            """.trimIndent()
        intent.putExtra(Intent.EXTRA_TEXT, textToSend)

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // A missing share target or any other exception shows the share_error toast instead of
            // propagating.
            startActivity(intent)
        } catch (ex: Exception) {
            AppUtils.showToast(applicationContext, getString(R.string.share_error))
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        // Clicking the auto-start row does nothing. Changes are handled by the switch's own
        // listener.
        if (id == R.id.infoAutoStart) {
            return
        } else if (id == R.id.infoBack) {
            handleBack()
        } else if (id == R.id.infoRate) {
            openPlayStore()
        } else if (id == R.id.infoShare) {
            shareApp()
        } else if (id == R.id.infoLink) {
            val uri = Uri.parse(getString(R.string.addquick_url_link))
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } else if (id == R.id.infoPrivacyPolicy) {
            openPrivacyPolicy()
        } else if (id == R.id.infoConsent) {
            // Opens the consent form only when no form request is already showing its loading
            // indicator.
            showConsentForm()
        }
    }
}
