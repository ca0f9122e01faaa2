/*
 * Launch screen that leads to AEdit. Every onCreate writes screen-derived sizes into the shared
 * preferences and refreshes AutoStartSettings from pref_auto_start. With auto-start on, a launch
 * without CALL_TOP goes straight to the system picker. A picked URI is written to pref_image_uri
 * before AEdit starts and this activity finishes, so AEdit finds the picture in the preferences
 * rather than in its intent.
 */
package app.website.addquick.backgroundblur.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.website.addquick.backgroundblur.R
import common.AppUtils
import helper.AutoStartSettings
import prefs.PrefsHelper

/**
 * The top screen: picks a picture for the edit screen, or opens the info screen.
 */
class ATop : Activity(), View.OnClickListener {
    /**
     * onActivityResult tells these request codes apart, and only requestPick leads on to AEdit.
     */
    private val requestPick = 101
    private val requestInfo = 102

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_top)
        findViewById<View>(R.id.topPick).setOnClickListener(this)
        findViewById<View>(R.id.topInfo).setOnClickListener(this)
        // This runs before the picker can open, so the sizes are already stored when AEdit is
        // reached from here.
        storeScreenSizes()

        val preferences = PrefsHelper.getPreferences(applicationContext)
        AutoStartSettings.setEnabled(preferences.getBoolean(getString(R.string.pref_auto_start), false))
        // A return to the top (CALL_TOP) stays here; any other launch opens the picker at once.
        if (AutoStartSettings.isEnabled() && !intent.hasExtra("CALL_TOP")) openPicker()
    }

    /**
     * GraffitiView fits the picture into the width and the height that activity_aedit leaves
     * between its fixed bars, and AEdit shares the tool size among its five tools.
     */
    private fun storeScreenSizes() {
        val metrics = AppUtils.getDisplayMetrics(this)
        // These are the pixels taken by the four fixed bars. For example, on a 1920-pixel-high
        // screen with bars that sum to 600 pixels, keyScreenHeight becomes 1320.
        val fixedHeight = intArrayOf(
            R.dimen.edit_top_bar_height,
            R.dimen.edit_panel_height,
            R.dimen.edit_tool_bar_height,
            R.dimen.ads_height
        ).sumOf { resources.getDimensionPixelSize(it) }
        // All three values are rewritten on every create, replacing those of an earlier create.
        // The tool size starts as the full screen width.
        PrefsHelper.getPreferences(applicationContext).edit()
            .putInt(getString(R.string.keyScreenWidth), metrics.widthPixels)
            .putInt(getString(R.string.keyScreenHeight), metrics.heightPixels - fixedHeight)
            .putInt(getString(R.string.pref_tool_size), metrics.widthPixels)
            .apply()
    }

    private fun openPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, requestPick)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A cancelled pick stays here. The info screen's result needs nothing more.
        val uri = intent?.data
        // Only a successful pick that carries a URI goes on. The request code is checked first, so
        // the info screen's result is never read as a pick.
        if (requestCode != requestPick || resultCode != RESULT_OK || uri == null) return
        // apply() updates the in-memory preferences at once, so the AEdit started next already
        // reads the new URI.
        PrefsHelper.getPreferences(applicationContext).edit()
            .putString(getString(R.string.pref_image_uri), uri.toString())
            .apply()
        // Like AEdit when it opens the top, this screen leaves the back stack.
        startActivity(Intent(applicationContext, AEdit::class.java))
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.topPick -> openPicker()
            // The info screen is started under requestInfo, whose result onActivityResult ignores.
            R.id.topInfo -> startActivityForResult(Intent(applicationContext, AInfo::class.java), requestInfo)
        }
    }
}
