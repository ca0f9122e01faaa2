/*
 * Wraps the User Messaging Platform. One call reads the stored consent status; the other loads a
 * consent form and shows it. Each form request ends in one of the two callbacks, closed or failed.
 */
package helper

import android.app.Activity
import android.content.Context
import com.google.android.ump.UserMessagingPlatform

/**
 * Consent through the User Messaging Platform. A status of 1 means that no consent is required.
 */
class GdprHelper {
    fun consentStatus(context: Context): Int =
        UserMessagingPlatform.getConsentInformation(context).consentStatus

    /**
     * Loads and shows the consent form, then calls back closed, or failed on any error.
     */
    fun showForm(
        activity: Activity,
        isBannerType: Boolean,
        onConsentFormClosed: () -> Unit,
        onConsentFormFailed: () -> Unit
    ) {
        // A load error and an error reported when the form is dismissed both lead to
        // onConsentFormFailed.
        UserMessagingPlatform.loadConsentForm(activity, { form ->
            form.show(activity) { error -> if (error == null) onConsentFormClosed() else onConsentFormFailed() }
        }, { onConsentFormFailed() })
    }
}
