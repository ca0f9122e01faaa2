/*
 * Shared helpers for toasts, screen metrics, banner sizing and a daily limit on banner opens. The
 * limit keeps a window start and an open count in PrefsHelper's preferences. canShowBanner only
 * reads them, while recordBannerOpen also writes them, so only recorded opens advance the count.
 */
package common

import android.content.Context
import android.util.DisplayMetrics
import android.widget.Toast
import app.website.addquick.backgroundblur.R
import prefs.PrefsHelper

object AppUtils {
    // Banner opens are counted in a window of 24 hours that starts at its first open.
    private const val AD_WINDOW_MILLIS = 24 * 60 * 60 * 1000L
    private const val KEY_AD_WINDOW_START = "ad_window_start"
    private const val KEY_AD_OPEN_COUNT = "ad_open_count"

    fun showToast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    fun getDisplayMetrics(context: Context): DisplayMetrics = context.resources.displayMetrics

    /**
     * The height in dp of an anchored banner on this screen: 15% of the screen height, kept
     * between 50 and 90.
     */
    fun getBannerHeight(context: Context): Int {
        val metrics = getDisplayMetrics(context)
        // For example, a 1920-pixel screen at density 3 is 640 dp; 15% gives 96, which is capped
        // to 90. At 800 pixels and density 2, the result is 60, which stays.
        return (metrics.heightPixels / metrics.density * 0.15f).toInt().coerceIn(50, 90)
    }

    /**
     * Whether banners may still show at [now]: the current window has had fewer than ad_open_limit
     * opens, or it has passed.
     */
    fun canShowBanner(context: Context, now: Long): Boolean = countOpens(context, now, false)

    /**
     * Records a banner open at [now] and answers whether banners may still show.
     */
    fun recordBannerOpen(context: Context, now: Long): Boolean = countOpens(context, now, true)

    private fun countOpens(context: Context, now: Long, record: Boolean): Boolean {
        val prefs = PrefsHelper.getPreferences(context)
        var start = prefs.getLong(KEY_AD_WINDOW_START, 0L)
        var count = prefs.getInt(KEY_AD_OPEN_COUNT, 0)
        // A zero start means no open has been recorded yet. A window that has run a full day also
        // restarts at now with no opens, but only a recording call stores that restart.
        if (start == 0L || now - start >= AD_WINDOW_MILLIS) {
            start = now
            count = 0
        }
        if (record) {
            count++
            prefs.edit().putLong(KEY_AD_WINDOW_START, start).putInt(KEY_AD_OPEN_COUNT, count).apply()
        }
        // If ad_open_limit were 3, the third recorded open would make the count 3 and the answer
        // false.
        return count < context.resources.getInteger(R.integer.ad_open_limit)
    }

    @JvmStatic
    fun isFitLayout(context: Context): Boolean = context.resources.getBoolean(R.bool.fit_layout)
}
