// Stand-in for com.mukesh.countrypicker.CountryPicker (country-picker-android, JitPack only, not on
// Maven Central): a dialog listing every country with its dial code, filtered by what the user
// types, that hands the chosen one to the listener. Dial codes come from Google's libphonenumber,
// names from java.util.Locale in the app's language.
package com.mukesh.countrypicker

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.core.os.ConfigurationCompat
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.mukesh.countrypicker.listeners.OnCountryPickerListener
import java.text.Collator
import java.util.Locale

class CountryPicker private constructor(private val context: Context?, private val listener: OnCountryPickerListener?) {

    /**
     * Only with and listener exist in this stub. The library's builder also takes sort and search
     * options, whereas here the list is always sorted by name and always searchable.
     */
    class Builder {
        private var context: Context? = null
        private var listener: OnCountryPickerListener? = null

        fun with(context: Context): Builder = apply { this.context = context }

        fun listener(listener: OnCountryPickerListener): Builder = apply { this.listener = listener }

        fun build() = CountryPicker(context, listener)
    }

    /** All countries libphonenumber has a dial code for, named and sorted in the app's language. */
    fun getAllCountries(): List<Country> = allCountries(context)

    private fun allCountries(context: Context?): List<Country> {
        val language = context?.let { ConfigurationCompat.getLocales(it.resources.configuration)[0] } ?: Locale.getDefault()
        val phoneNumbers = PhoneNumberUtil.getInstance()
        val collator = Collator.getInstance(language)
        return phoneNumbers.supportedRegions
            .map { region ->
                Country(region, Locale("", region).getDisplayCountry(language), "+" + phoneNumbers.getCountryCodeForRegion(region))
            }
            .sortedWith { a, b -> collator.compare(a.name, b.name) }
    }

    fun showDialog(activity: Activity) {
        val countries = allCountries(context ?: activity)
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val search = EditText(activity).apply {
            hint = "Search"
            setSingleLine(true)
        }
        // Each row is plain text, the country's toString of name and dial code, without the flag
        // image the library shows beside each country.
        val adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, ArrayList(countries))
        val list = ListView(activity).apply { this.adapter = adapter }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
            addView(search, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Select country")
            .setView(content)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s.toString().trim()
                adapter.clear()
                adapter.addAll(countries.filter {
                    it.name.contains(query, ignoreCase = true) || it.dialCode.contains(query) || it.code.equals(query, ignoreCase = true)
                })
            }
        })
        list.setOnItemClickListener { _, _, position, _ ->
            adapter.getItem(position)?.let { listener?.onSelectCountry(it) }
            dialog.dismiss()
        }
        dialog.show()
    }
}
