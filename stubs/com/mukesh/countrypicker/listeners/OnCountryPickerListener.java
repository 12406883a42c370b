// Stand-in for com.mukesh.countrypicker.listeners.OnCountryPickerListener (country-picker-android,
// JitPack only, not on Maven Central).
package com.mukesh.countrypicker.listeners;

import com.mukesh.countrypicker.Country;

public interface OnCountryPickerListener {
    void onSelectCountry(Country country);
}
