/*
 * Opens a private preferences file named after the package plus _preferences. That is the same
 * name Android gives its default shared preferences.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one SharedPreferences: every pref_* and keyScreen* key lives here.
 */
object PrefsHelper {
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
}
