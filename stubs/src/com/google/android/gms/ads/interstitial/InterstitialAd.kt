/*
 * Stand-in for the Google Mobile Ads interstitial (not served here, and an ad service). There is no
 * ad server, so a load answers "no fill", unless a test's own call sets filledAdUnitId: a load for
 * that unit then fills with a blank ad, which is dismissed as soon as it shows.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        var filledAdUnitId: String? = null

        fun load(context: Context, adUnitId: String, adRequest: AdRequest, callback: InterstitialAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                if (adUnitId == filledAdUnitId) {
                    callback.onAdLoaded(InterstitialAd())
                } else {
                    callback.onAdFailedToLoad(LoadAdError("No fill."))
                }
            }
        }
    }
}
