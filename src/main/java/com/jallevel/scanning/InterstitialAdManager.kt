package com.jallevel.scanning

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Holds at most one loaded interstitial ad, shown once when the user leaves the result screen.
 */
object InterstitialAdManager {
    // Google's published test ad unit for interstitials.
    private const val AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"
    private var interstitialAd: InterstitialAd? = null

    fun loadAd(context: Context) {
        if (interstitialAd != null) return
        InterstitialAd.load(context, AD_UNIT_ID, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                interstitialAd = null
            }
        })
    }

    /**
     * Shows the loaded ad and calls [onAdDismissed] once it closes, or at once when none is loaded.
     */
    fun showAd(activity: Activity, onAdDismissed: () -> Unit) {
        val ad = interstitialAd ?: return onAdDismissed()
        interstitialAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() = onAdDismissed()
            override fun onAdFailedToShowFullScreenContent(adError: AdError) = onAdDismissed()
        }
        ad.show(activity)
    }
}
