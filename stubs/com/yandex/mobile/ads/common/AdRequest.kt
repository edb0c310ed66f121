// Stand-in for the ad requests of the Yandex Mobile Ads SDK, which no registry here serves.
package com.yandex.mobile.ads.common

class AdRequest private constructor() {
    class Builder {
        fun setAge(age: String) = this

        fun build() = AdRequest()
    }
}

class AdRequestError(val description: String)

interface ImpressionData
