// Stand-in for the banner of the Yandex Mobile Ads SDK, which no registry here serves: no network;
// a loaded banner shows a placeholder word.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import com.yandex.mobile.ads.common.AdRequest

class AdSize private constructor() {
    companion object {
        @JvmStatic
        fun flexibleSize(width: Int, height: Int) = AdSize()
    }
}

class BannerAdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    var adUnitId: String? = null

    fun setAdSize(size: AdSize) {}

    fun loadAd(request: AdRequest) {
        text = "Реклама"
    }
}
