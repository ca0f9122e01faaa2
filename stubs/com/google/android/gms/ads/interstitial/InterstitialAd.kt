// Stand-in for the Google Mobile Ads SDK's interstitials: only the members the app calls.
// There is no ad server, so every load answers that no ad could be loaded.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.NO_AD_MESSAGE
import com.google.android.gms.ads.onMainThread

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Shows nothing and reports dismissal at once, unlike the SDK, which first shows the
     * full-screen ad.
     */
    fun show(activity: Activity) {
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            onMainThread { callback.onAdFailedToLoad(LoadAdError(NO_AD_MESSAGE)) }
        }
    }
}
