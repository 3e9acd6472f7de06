/*
 * Starts the whole app through Screen and checks the page order, the ads and the remove-ads
 * purchase as a user meets them. The billing stub reports every purchase flow as unpaid unless a
 * test has made it hold a purchase. So the purchase test taps the same menu item three times and
 * sees a failure, then a pending purchase, then a paid one. Banners are counted as IronSource
 * banner layouts in the banner container.
 */
package com.renvovan.statcalc

import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import app.distribution.BillingManager
import com.android.billingclient.api.Purchase
import com.ironsource.mediationsdk.IronSourceBannerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Also the README's start command: it prints what the first page shows. */
    @Test
    fun startsOnTheDistributionPageAndSwipesThroughTheFourPages() {
        val screen = Screen(0)
        println(screen.texts().filter { it.isNotBlank() }.joinToString("\n"))
        assertTrue(screen.texts().containsAll(listOf("Binomial distribution", "Number of trials", "P(X <", "Calculate")))

        val pager = screen.activity.findViewById<ViewPager>(R.id.pages_list)
        // Each page is made current and the looper idled so that its fragment is resumed before
        // its class is recorded with the adapter's title.
        val pages = (0 until pager.adapter!!.count).map {
            pager.currentItem = it
            screen.idle()
            pager.adapter!!.getPageTitle(it).toString() to screen.activity.supportFragmentManager.fragments.first { f -> f.isResumed }.javaClass.simpleName
        }
        assertEquals(listOf(
            "Distribution" to "DistributionFragment", "Central tendency" to "CentralTendencyFragment",
            "Regression" to "RegressionFragment", "Function solver" to "FunctionSolverFragment"
        ), pages)
    }

    private fun Screen.banners() = activity.findViewById<FrameLayout>(R.id.banner_container).let { c ->
        (0 until c.childCount).count { c.getChildAt(it) is IronSourceBannerLayout }
    }

    /** The menu the action bar shows. */
    private fun Screen.menu() = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu

    @Test
    fun adsShowABannerAnInterstitialAfterACalculationAndFollowTheUsersSwitch() {
        val screen = Screen(3)
        assertTrue(screen.banners() > 0)

        screen.tap(R.id.computeButton)
        // The interstitial's opening is seen only through the messages logged under the ADS tag.
        assertTrue(ShadowLog.getLogsForTag("ADS").any { it.msg == "onInterstitialAdOpened" })

        screen.controller.pause()
        val whilePaused = screen.banners()
        screen.controller.resume()
        // Resuming leaves the container with one more banner layout than it held while paused.
        assertEquals(whilePaused + 1, screen.banners())

        // While ads are required, only "Remove ads" is offered.
        assertFalse(screen.menu().findItem(R.id.menu_show_ads).isVisible)
        assertTrue(screen.menu().findItem(R.id.menu_remove_ads).isVisible)
    }

    @Test
    fun theUnpaidStandInKeepsTheAdsUntilATestsOwnPurchaseRevokesThem() {
        val screen = Screen(0)
        val prefs = AppController.getInstance().preferences
        shadowOf(screen.activity).clickMenuItem(R.id.menu_remove_ads)
        screen.idle()
        // No purchase is held yet, so the stub's flow reports the user as cancelled and the app
        // shows this toast.
        assertEquals("The purchase did not go through", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.isAdsRequired())
        assertTrue(screen.banners() > 0)

        // A purchase in state 2 leads to the pending dialog below and leaves ads required.
        val pending = Purchase(listOf(prefs.adPurchaseId), "token-1", 2, false)
        BillingManager.billingClient.holdPurchase(pending)
        shadowOf(screen.activity).clickMenuItem(R.id.menu_remove_ads)
        screen.idle()
        assertTrue(screen.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Your purchase is still bending"))
        assertTrue(prefs.isAdsRequired())

        val bought = Purchase(listOf(prefs.adPurchaseId), "token-2", 1, false)
        // The token-1 purchase is still held, so this flow hands both purchases to the app's
        // listener. The success dialog and the acknowledgement checked below come with token-2.
        BillingManager.billingClient.holdPurchase(bought)
        shadowOf(screen.activity).clickMenuItem(R.id.menu_remove_ads)
        screen.idle()
        assertTrue(screen.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Congrats!!!\nYour purchase was successful"))
        assertFalse(prefs.isAdsRequired())
        assertTrue(bought.isAcknowledged)
        assertEquals(0, screen.banners())

        // Once bought, the "Show ads" switch is offered and works.
        assertTrue(screen.menu().findItem(R.id.menu_show_ads).isVisible)
        // Each press flips the preference and adds or removes the one banner.
        screen.menu().performIdentifierAction(R.id.menu_show_ads, 0)
        assertTrue(prefs.isAdsEnabled())
        assertEquals(1, screen.banners())
        screen.menu().performIdentifierAction(R.id.menu_show_ads, 0)
        assertFalse(prefs.isAdsEnabled())
        assertEquals(0, screen.banners())
    }
}
