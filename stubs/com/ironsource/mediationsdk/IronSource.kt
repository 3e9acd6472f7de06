// Stand-in for the ironSource mediation SDK, which no registry here serves and whose ad network
// can't be reached: a banner loads at once and tells its listener; an interstitial loads, becomes
// ready, and when shown opens and closes, telling its listener each time.
package com.ironsource.mediationsdk

import android.app.Activity
import android.widget.FrameLayout
import com.ironsource.mediationsdk.sdk.BannerListener
import com.ironsource.mediationsdk.sdk.InterstitialListener

class ISBannerSize private constructor() {
    companion object {
        @JvmField
        val SMART = ISBannerSize()
    }
}

class IronSourceBannerLayout(val activity: Activity) : FrameLayout(activity) {
    var bannerListener: BannerListener? = null
        private set

    fun setBannerListener(listener: BannerListener) {
        bannerListener = listener
    }
}

object IronSource {
    private var interstitialListener: InterstitialListener? = null
    private var interstitialReady = false
    /**
     * Does nothing here, unlike the real SDK, which starts up with this app key.
     */
    fun init(activity: Activity, appKey: String) {}

    fun setInterstitialListener(listener: InterstitialListener) {
        interstitialListener = listener
    }

    fun createBanner(activity: Activity, size: ISBannerSize): IronSourceBannerLayout =
        IronSourceBannerLayout(activity)

    /**
     * placementName is ignored and onBannerAdLoadFailed is never called.
     */
    fun loadBanner(banner: IronSourceBannerLayout, placementName: String) {
        banner.bannerListener?.onBannerAdLoaded()
    }

    fun destroyBanner(banner: IronSourceBannerLayout?) {
        (banner?.parent as? FrameLayout)?.removeView(banner)
    }

    fun loadInterstitial() {
        interstitialReady = true
        interstitialListener?.onInterstitialAdReady()
    }

    fun isInterstitialReady(): Boolean = interstitialReady

    fun showInterstitial(placementName: String) {
        if (!interstitialReady) return
        interstitialReady = false
        interstitialListener?.onInterstitialAdOpened()
        interstitialListener?.onInterstitialAdShowSucceeded()
        interstitialListener?.onInterstitialAdClosed()
    }

    fun onPause(activity: Activity) {}

    fun onResume(activity: Activity) {}
}
