// Stand-in for com.mukesh.countrypicker.Country (country-picker-android, JitPack only, not on Maven
// Central): a country's ISO code ("KW"), name in the app's language and dial code ("+965").
package com.mukesh.countrypicker

class Country(val code: String, val name: String, val dialCode: String) {
    override fun toString() = "$name ($dialCode)"
}
