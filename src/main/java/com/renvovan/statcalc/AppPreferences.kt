/*
 * Typed view over one SharedPreferences file. Getters fall back to defaults when a key was never
 * written, and setters write through the androidx edit helper, which applies changes
 * asynchronously.
 */
package com.renvovan.statcalc

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * The app's settings, kept in the MainPref shared preferences.
 */
class AppPreferences(private val prefs: SharedPreferences) {

    /** The id of the in-app item that removes the ads. */
    val adPurchaseId = "remove_ads"

    val decimalPlaces: Int
        get() = prefs.getInt("DecimalPlaces", 3)

    /**
     * Same stored value as decimalPlaces, so it defaults to 3.
     */
    val precision: Int
        get() = decimalPlaces

    /** The user's own choice to show ads, even when they are no longer required. */
    fun isAdsEnabled() = prefs.getBoolean("AdsEnabled", false)

    fun setAdsEnabled(enabled: Boolean) = prefs.edit { putBoolean("AdsEnabled", enabled) }

    /** Ads stay required until the remove-ads purchase revokes them. */
    fun isAdsRequired() = prefs.getBoolean("AdsAllowed", true)

    /**
     * Writes the AdsAllowed key that isAdsRequired reads, so passing false marks ads as no longer
     * required.
     */
    fun setAdsAllowed(allowed: Boolean) = prefs.edit { putBoolean("AdsAllowed", allowed) }
}
