/*
 * Main screen: a ViewPager of calculator pages whose titles come from a string array, plus the
 * billing and ad plumbing. onCreate registers the activity as AppController's context, builds the
 * shared billing client, replays owned in-app purchases and shows the banner. The options menu
 * lets the user toggle ads or buy their removal. Pause, resume and fragment interactions are
 * forwarded to AdManager.
 */
package com.renvovan.statcalc

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.distribution.AdManager
import app.distribution.BillingManager
import app.distribution.CentralTendencyFragment
import app.distribution.DistributionFragment
import app.distribution.FunctionSolverFragment
import app.distribution.RegressionFragment
import com.android.billingclient.api.BillingClient

class MainActivity : AppCompatActivity(),
    DistributionFragment.FragmentInteractionListener,
    CentralTendencyFragment.OnFragmentInteractionListener,
    RegressionFragment.OnFragmentInteractionListener,
    FunctionSolverFragment.FunctionSolverListener {

    /**
     * Looked up on every read, so it is valid only after setContentView.
     */
    private val bannerContainer get() = findViewById<FrameLayout>(R.id.banner_container)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Set early so dialogs built on AppController.context use this activity instead of the
        // application.
        AppController.getInstance().context = this
        val titles = resources.getStringArray(R.array.pages_titles)
        findViewById<ViewPager>(R.id.pages_list).adapter =
            object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount() = titles.size
                override fun getPageTitle(position: Int) = titles[position]
                // The title array sets the page count, and any position from 3 up gets a
                // FunctionSolverFragment.
                override fun getItem(position: Int): Fragment = when (position) {
                    0 -> DistributionFragment()
                    1 -> CentralTendencyFragment()
                    2 -> RegressionFragment()
                    else -> FunctionSolverFragment()
                }
            }
        // The client lives on the BillingManager object, which is also its purchase listener. It
        // must be assigned before the query and purchase calls below use it.
        BillingManager.billingClient = BillingClient.newBuilder(this)
            .setListener(BillingManager)
            .enablePendingPurchases()
            .build()
        // Owned in-app purchases are replayed on every start; a null list is ignored.
        BillingManager.queryPurchases("inapp") { _, purchases ->
            purchases?.forEach { BillingManager.handlePurchase(it, false) }
        }
        AdManager.showBannerIn(this, bannerContainer)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        menu.findItem(R.id.menu_show_ads).isChecked = AppController.getInstance().preferences.isAdsEnabled()
        // The switch is offered only once the ad removal is bought.
        menu.findItem(R.id.menu_show_ads).isVisible = !AppController.getInstance().preferences.isAdsRequired()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_show_ads -> {
                // Requests the opposite of the stored choice, then sets the check mark from the
                // stored value read back.
                AdManager.setBannerVisible(this, !AppController.getInstance().preferences.isAdsEnabled())
                item.isChecked = AppController.getInstance().preferences.isAdsEnabled()
            }
            R.id.menu_remove_ads -> BillingManager.purchaseItem(this, AppController.getInstance().preferences.adPurchaseId) { _, success ->
                if (success) {
                    AdManager.hideBanner()
                    // Rebuilds the menu so onCreateOptionsMenu re-evaluates whether the ads switch
                    // is offered.
                    invalidateOptionsMenu()
                } else Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_LONG).show()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        AdManager.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        AdManager.onResume(this, bannerContainer)
    }

    override fun onFragmentInteraction(uri: Uri) {
        // The uri is ignored; every interaction from any page shows an interstitial.
        AdManager.showInterstitial()
    }
}
