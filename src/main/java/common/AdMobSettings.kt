/*
 * Reads from the admob_enabled resource whether ads are switched on.
 */
package common

import android.content.Context
import app.website.addquick.backgroundblur.R

object AdMobSettings {
    fun isAdEnabled(context: Context): Boolean = context.resources.getBoolean(R.bool.admob_enabled)
}
