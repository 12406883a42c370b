package com.dorvetia.dorvetia2.utils

import com.dorvetia.dorvetia2.DorvetiaApplication

/**
 * Country helpers of the country picker and the reset done when a signed-in user changes country.
 */
object AppUtils {

    // The dial code with "+", e.g. "+965".
    fun countryDialCode(code: String): String = "+" + Countries.get(code).dialCode

    // The ISO alpha-3 code ("KWT"); null for a country the app does not serve.
    fun countryId(code: String): String? = Countries.find(code)?.iso3

    /**
     * Drops what was saved for the previous country: the saved area and address selection and the
     * Parse query cache.
     */
    fun resetLocalData() {
        val preferences = AppPreferences(DorvetiaApplication.instance)
        preferences.remove(AppConfig.PrefKeys.selectedAreaKey)
        preferences.remove(AppConfig.PrefKeys.selectedAddressKey)
        DorvetiaUtils.clearCachedData()
    }

    /**
     * Resets the in-memory state so the app starts over as on a fresh launch. The caller starts
     * the splash screen itself.
     */
    fun restartApp() {
        AppConfig.clearSelection()
        AppConfig.companyHolder.company = null
    }
}
