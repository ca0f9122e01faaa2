// Stand-in for Google's User Messaging Platform (consent SDK), which is not served here: only the
// members GdprHelper calls. No consent information can be fetched, so the status stays unknown and
// loading a consent form fails.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(val message: String)

class ConsentInformation {
    // 0 is the SDK's UNKNOWN status; only a test sets another.
    var consentStatus: Int = 0
}

interface ConsentForm {
    fun show(activity: Activity, onDismissed: (FormError?) -> Unit)
}

object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    /**
     * Ignores the context and returns one shared object whose status can be set, while the SDK's
     * status is read-only.
     */
    fun getConsentInformation(context: Context) = consentInformation

    fun loadConsentForm(context: Context, onLoaded: (ConsentForm) -> Unit, onFailed: (FormError) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            onFailed(FormError("No consent form could be loaded: no consent information can be fetched."))
        }
    }
}
