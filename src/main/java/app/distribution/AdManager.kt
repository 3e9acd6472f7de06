/*
 * Drives IronSource banner and interstitial ads, and every path is gated so that ads run only when
 * isAdsEnabled or isAdsRequired is true. A caller hands a FrameLayout to showBannerIn or onResume;
 * it is remembered in bannerContainer, the SDK is initialized once, and a banner is created inside
 * it. BannerAdListener then reveals the container when the banner loads, or hides it and retries
 * when loading fails. Interstitial loads are posted to the main looper and restarted after each
 * close or show failure. onPause destroys the current banner and onResume rebuilds it, so the two
 * calls follow the activity lifecycle as a pair.
 */
package app.distribution

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import com.renvovan.statcalc.AppController
import com.renvovan.statcalc.MainActivity
import com.renvovan.statcalc.R
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.BannerListener
import com.ironsource.mediationsdk.sdk.InterstitialListener

@SuppressLint("StaticFieldLeak")
object AdManager {

    /**
     * Read fresh on every access rather than cached, so a flag written by setBannerVisible applies
     * at the next check.
     */
    private val appState get() = AppController.instance.preferences

    /**
     * The one banner currently in use, shared with its listener; setupBanner replaces it and
     * onPause destroys it.
     */
    private var banner: IronSourceBannerLayout? = null

    /**
     * Set only after IronSource.init returns past the ads gate; while ads are off it stays false,
     * so a later call tries initialization again.
     */
    private var initialized = false

    private var interstitialListener: InterstitialListener = InterstitialAdListener()

    /**
     * Last container given to showBannerIn; setBannerVisible, hideBanner and the banner listener
     * act on it, so they have no effect until showBannerIn has run.
     */
    private var bannerContainer: FrameLayout? = null

    /**
     * Persists the flag first so the gated calls below see the new value; turning ads off only
     * empties the container and leaves the SDK initialized.
     */
    fun setBannerVisible(context: Activity, show: Boolean = true) {
        appState.setAdsEnabled(show)
        if (show) {
            if (!initialized) {
                initIronSource(context)
            }
            // Without a container remembered from an earlier showBannerIn there is nowhere to put
            // the banner, so nothing more happens.
            val container = bannerContainer ?: return
            showBannerIn(context, container)
        } else {
            bannerContainer?.removeAllViews()
        }
    }

    fun hideBanner() {
        bannerContainer?.removeAllViews()
    }

    fun showBannerIn(context: Activity, adContainer: FrameLayout) {
        bannerContainer = adContainer
        if (appState.isAdsEnabled() || appState.isAdsRequired()) {
            if (!initialized) {
                initIronSource(context)
            }
            setupBanner(context, adContainer)
        }
    }

    /**
     * Registers the interstitial listener, initializes the SDK and starts the first interstitial
     * load; with both ad flags off it returns and leaves initialized false.
     */
    fun initIronSource(context: Activity) {
        if (!appState.isAdsEnabled() && !appState.isAdsRequired()) {
            return
        }
        IronSource.setInterstitialListener(interstitialListener)
        IronSource.init(context, "YOUR_IRONSOURCE_APP_KEY")
        initialized = true
        loadInterstitial()
    }

    private fun setupBanner(context: Activity, adContainer: FrameLayout?) {
        if (appState.isAdsEnabled() || appState.isAdsRequired()) {
            if (!initialized) {
                initIronSource(context)
            }
            if (adContainer == null) {
                return
            }
            // Each call destroys the previous banner, then creates a new one and stores it; it is
            // added at index 0, beneath existing children.
            IronSource.destroyBanner(banner)
            banner = IronSource.createBanner(context, ISBannerSize.SMART)
            adContainer.addView(
                banner,
                0,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                )
            )
            // The listener keeps this banner so its load and retry callbacks act on the same
            // instance that was added to the container.
            banner!!.setBannerListener(BannerAdListener(banner!!))
            loadBanner(banner!!)
            Log.d("ADS", "banner initialized")
        }
    }

    fun loadInterstitial() {
        if (!appState.isAdsEnabled() && !appState.isAdsRequired()) {
            return
        }
        // Posting to the main looper runs the SDK load on the main thread whatever thread calls
        // this, including the listener callbacks.
        Handler(Looper.getMainLooper()).post(this::loadInterstitialNow)
    }

    private fun loadInterstitialNow() {
        IronSource.loadInterstitial()
    }

    private fun loadBanner(banner: IronSourceBannerLayout) {
        if (!appState.isAdsEnabled() && !appState.isAdsRequired()) {
            return
        }
        if (!initialized) {
            // The banner's own activity serves as the context for a late init, since no other one
            // is at hand here.
            initIronSource(banner.activity)
        }
        IronSource.loadBanner(banner, "DefaultBanner")
    }

    /**
     * A false answer also starts a new load, so a later check can succeed.
     */
    fun isInterstitialReady(): Boolean {
        if (!appState.isAdsEnabled() && !appState.isAdsRequired()) {
            return false;
        }
        val ready = IronSource.isInterstitialReady()
        if (!ready) {
            loadInterstitial()
        }
        return ready
    }

    fun showInterstitial() {
        if (!isInterstitialReady()) {
            return
        }
        if (!appState.isAdsEnabled() && !appState.isAdsRequired()) {
            return
        }
        IronSource.showInterstitial("DefaultInterstitial")
    }

    /**
     * Because the banner is destroyed here, onResume must rebuild it through showBannerIn;
     * bannerContainer keeps its reference.
     */
    fun onPause(context: Activity) {
        IronSource.destroyBanner(banner)
        IronSource.onPause(context)
    }

    /**
     * The SDK is resumed whatever the flags say; the interstitial reload and the new banner happen
     * only when ads are on.
     */
    fun onResume(context: Activity, bannerContainer: FrameLayout) {
        IronSource.onResume(context)
        if (appState.isAdsEnabled() || appState.isAdsRequired()) {
            if (!initialized) {
                initIronSource(context)
            }
            loadInterstitial()
            showBannerIn(context, bannerContainer)
        }
    }

    /**
     * Only logs, except that closing an interstitial or failing to show one starts the next load.
     */
    class InterstitialAdListener : InterstitialListener {

        override fun onInterstitialAdReady() {
            Log.d("ADS", "onInterstitialAdReady");
        }
        override fun onInterstitialAdLoadFailed(ironSourceError: IronSourceError?) {
            Log.d("ADS", "onInterstitialAdLoadFailed " + ironSourceError?.errorMessage)
        }
        override fun onInterstitialAdOpened() {
            Log.d("ADS", "onInterstitialAdOpened");
        }
        override fun onInterstitialAdClosed() {
            Log.d("ADS", "onInterstitialAdClosed");
            loadInterstitial();
        }
        override fun onInterstitialAdShowSucceeded() {
            Log.d("ADS", "onInterstitialAdShowSucceeded");
        }
        override fun onInterstitialAdShowFailed(ironSourceError: IronSourceError?) {
            Log.d("ADS", "onInterstitialAdShowFailed " + ironSourceError?.errorMessage)
            loadInterstitial();
        }
        override fun onInterstitialAdClicked() {
            Log.d("ADS", "onInterstitialAdClicked");
        }
    }

    open class BannerAdListener(val banner: IronSourceBannerLayout) : BannerListener {
        override fun onBannerAdLoaded() {
            // The visibility change touches views, so it is posted to the main looper.
            Handler(Looper.getMainLooper()).post { showBannerOnMain(this) }
            Log.d("ADS", "onBannerAdLoaded");
        }

        override fun onBannerAdLoadFailed(ironSourceError: IronSourceError?) {
            if (appState.isAdsEnabled() || appState.isAdsRequired()) {
                Handler(Looper.getMainLooper()).post { hideBannerContainer() }
                // The container is hidden at once and the same banner is retried after 3000 ms, so
                // each further failure schedules another retry while either ad flag stays on.
                Handler(Looper.getMainLooper()).postDelayed({ reloadBanner(this) }, 3000)
            }
            Log.d("ADS", "onBannerAdLoadFailed");
        }

        override fun onBannerAdClicked() {
            Log.d("ADS", "onBannerAdClicked");
        }

        override fun onBannerAdScreenPresented() {
            Log.d("ADS", "onBannerAdScreenPresented");
        }

        override fun onBannerAdScreenDismissed() {
            Log.d("ADS", "onBannerAdScreenDismissed");

        }

        override fun onBannerAdLeftApplication() {
            Log.d("ADS", "onBannerAdLeftApplication");
        }

        /**
         * Shows the container and the banner. In MainActivity it also pads the bottom of
         * pages_list by 48 dp converted to pixels, e.g. 96 px at density 2.0. Any exception is
         * ignored and the log lines still run.
         */
        private fun showBannerOnMain(listener: BannerAdListener) {
            try {
                bannerContainer?.visibility = View.VISIBLE
                listener.banner.visibility = View.VISIBLE
                if (listener.banner.context is MainActivity) {
                    listener.banner.rootView.findViewById<ViewPager?>(R.id.pages_list)?.setPadding(
                        0, 0, 0,
                        (48 * listener.banner.context.resources.displayMetrics.density).toInt()
                    )
                }
            } catch (e: Exception) {

            }
            Log.d(
                "ADS", "" + bannerContainer?.y + " " +
                        bannerContainer?.scaleY + " " +
                        bannerContainer?.childCount
            )
            Log.d("ADS", "banner loaded on main ui")
        }

        /**
         * Exceptions from the retry are swallowed so they don't escape the posted callback.
         */
        private fun reloadBanner(listener: BannerAdListener) {
            try {
                loadBanner(listener.banner)
            } catch (e: Exception) {

            }
        }

        private fun hideBannerContainer() {
            bannerContainer?.visibility = View.GONE
        }
    }

}
