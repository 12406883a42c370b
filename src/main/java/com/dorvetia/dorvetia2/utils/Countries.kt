package com.dorvetia.dorvetia2.utils

/**
 * The countries the backend serves (ParseConfig "country"), keyed by their lower-case ISO code.
 * Currency and time zone follow the country; the dial code is without "+".
 */
internal object Countries {

    class Country(val code: String, val iso3: String, val dialCode: String, val currency: String, val timeZone: String)

    // The default country is the first one, Kuwait.
    private val all = listOf(
        Country("kw", "KWT", "965", "KWD", "Asia/Kuwait"),
        Country("sa", "SAU", "966", "SAR", "Asia/Riyadh"),
        Country("qa", "QAT", "974", "QAR", "Asia/Qatar"),
        Country("ae", "ARE", "971", "AED", "Asia/Dubai"),
        Country("bh", "BHR", "973", "BHD", "Asia/Bahrain"),
        Country("om", "OMN", "968", "OMR", "Asia/Muscat"),
        Country("jo", "JOR", "962", "JOD", "Asia/Amman")
    )

    val defaultCode: String = all[0].code

    fun find(code: String?): Country? = all.firstOrNull { it.code.equals(code, true) }

    // Unknown codes fall back to the default country, so prices and times always have a currency
    // and a zone.
    fun get(code: String?): Country = find(code) ?: all[0]
}
