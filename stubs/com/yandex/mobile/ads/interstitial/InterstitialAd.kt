// Stand-in for the interstitial of the Yandex Mobile Ads SDK, which no registry here serves: no
// network; an ad is loaded at once, and showing it ends with its dismissal.
package com.yandex.mobile.ads.interstitial

import android.content.Context

import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

interface InterstitialAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(p0: AdRequestError)
    fun onAdShown()
    fun onAdDismissed()
    fun onAdClicked()
    fun onImpression(p0: ImpressionData?)
    fun onLeftApplication()
    fun onReturnedToApplication()
}

class InterstitialAd(context: Context) {
    private var listener: InterstitialAdEventListener? = null

    var isLoaded = false
        private set

    fun setAdUnitId(adUnitId: String) {}

    fun setInterstitialAdEventListener(listener: InterstitialAdEventListener) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) {
        isLoaded = true
        listener?.onAdLoaded()
    }

    fun show() {
        isLoaded = false
        listener?.onAdShown()
        listener?.onAdDismissed()
    }
}
