/*
 * Converts dp to pixels with the system's density, not a context's; for example, 50 dp at density
 * 2 is 100.
 */
package util

import android.content.res.Resources

object DpUtil {
    fun toPixel(dp: Int): Float = dp * Resources.getSystem().displayMetrics.density
}
