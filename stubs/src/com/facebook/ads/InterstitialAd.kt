/*
 * Stand-in for the Facebook Audience Network SDK (not served here, and an ad service): only the
 * members that the app calls. There is no ad server, so a load answers "no fill", unless a test's
 * own call sets filledPlacementId: a load for that placement then fills with a blank ad, which is
 * dismissed as soon as it shows.
 */
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

interface Ad

class AdError(val errorMessage: String)

interface InterstitialAdListener {
    fun onInterstitialDisplayed(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
    fun onError(ad: Ad, adError: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

class InterstitialAd(context: Context, private val placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null

    class InterstitialLoadAdConfig(val listener: InterstitialAdListener?)

    class InterstitialLoadAdConfigBuilder {
        private var listener: InterstitialAdListener? = null

        fun withAdListener(listener: InterstitialAdListener) = apply { this.listener = listener }

        fun build() = InterstitialLoadAdConfig(listener)
    }

    fun buildLoadAdConfig() = InterstitialLoadAdConfigBuilder()

    fun loadAd(config: InterstitialLoadAdConfig) {
        listener = config.listener
        Handler(Looper.getMainLooper()).post {
            if (placementId == filledPlacementId) {
                listener?.onAdLoaded(this)
            } else {
                listener?.onError(this, AdError("No fill"))
            }
        }
    }

    fun show(): Boolean {
        listener?.onInterstitialDisplayed(this)
        listener?.onInterstitialDismissed(this)
        return true
    }

    companion object {
        var filledPlacementId: String? = null
    }
}
