/*
 * Checks the banner-open limit across two windows a day apart. The times are passed in directly,
 * so no clock is needed.
 */
package app.website.addquick.backgroundblur

import common.AppUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdWindowTest {
    @Test
    fun bannerOpensAreLimitedPerDayWindow() {
        val context = TestSupport.context
        val limit = context.resources.getInteger(R.integer.ad_open_limit)
        val minute = 60_000L
        val day = 24 * 60 * minute
        val t0 = 1_700_000_000_000L
        // The second window starts exactly one day after the first, the point at which countOpens
        // restarts the count. The start value only needs to be non-zero.
        for (start in longArrayOf(t0, t0 + day)) {
            // The last allowed open answers that no more banners may show.
            for (i in 0 until limit) {
                assertTrue(AppUtils.canShowBanner(context, start + i * minute))
                assertEquals(i < limit - 1, AppUtils.recordBannerOpen(context, start + i * minute))
            }
            // One millisecond before the day ends, the window is still full.
            assertFalse(AppUtils.canShowBanner(context, start + day - 1))
        }
    }
}
