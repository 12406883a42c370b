/*
 * Lists the country codes passed in the "COUNTRIES" extra, ticks the current one and acts on the
 * one the user taps. A tap first saves the code and its id to preferences, unless the caller set
 * "IS_BUSINESS". When a Parse user is logged in, it also resets local data and restarts the app.
 * It then returns the code as a result when "IS_RESTART" is present and false, or relaunches
 * SplashActivity in a fresh task otherwise, and finishes in both cases.
 */
package com.dorvetia.dorvetia2.views.changecountry

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import com.dorvetia.dorvetia2.utils.AppUtils
import com.dorvetia.dorvetia2.utils.DorvetiaUtils

class ChangeCountryActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_country)

        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = ""

        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewCountry).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
        // The caller must supply the COUNTRIES string list, since onCreate throws when it is
        // missing.
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewCountry).adapter = CountryAdapter(intent!!.getStringArrayListExtra("COUNTRIES")!!)
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }


    inner class CountryAdapter(private val countries: ArrayList<String>) : androidx.recyclerview.widget.RecyclerView.Adapter<CountryAdapter.CountryViewHolder>() {

        override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
            holder.bind(countries[position])
        }

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): CountryViewHolder {
            return CountryViewHolder(android.view.LayoutInflater.from(parent.context).inflate(R.layout.list_item_country, parent, false))
        }

        override fun getItemCount(): Int {
            return countries.size
        }

        inner class CountryViewHolder(itemView: android.view.View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

            fun bind(countryCode: String) {
                // Only the row that matches the stored country code shows the tick. GONE, unlike
                // INVISIBLE, also removes the tick's space on the other rows.
                if (AppConfig.countryCode() == countryCode) {
                    itemView.findViewById<android.widget.ImageView>(R.id.imageViewTick).visibility = android.view.View.VISIBLE
                } else {
                    itemView.findViewById<android.widget.ImageView>(R.id.imageViewTick).visibility = android.view.View.GONE
                }
                // The row text is the display name, two spaces, then the dial code.
                itemView.findViewById<com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView>(R.id.textViewCountry).text = "${DorvetiaUtils.countryDisplayName(countryCode)}  ${AppUtils.countryDialCode(countryCode)}"
                itemView.setOnClickListener {

                    // With IS_BUSINESS set, the stored country stays untouched and only the result
                    // or relaunch below happens.
                    if (!intent.hasExtra("IS_BUSINESS")) {
                        AppPreferences(this@ChangeCountryActivity).putString(AppConfig.PrefKeys.countryKey(), countryCode)
                        AppPreferences(this@ChangeCountryActivity).putString(AppConfig.PrefKeys.countryIdKey(), AppUtils.countryId(countryCode))
                        if (com.parse.ParseUser.getCurrentUser() != null) {
                            AppUtils.resetLocalData()
                            AppUtils.restartApp()
                        }
                    }
                    // The default of getBooleanExtra never applies because hasExtra is checked
                    // first. For example, IS_RESTART=false returns COUNTRY to the caller, while a
                    // missing or true IS_RESTART relaunches the splash screen.
                    if (intent.hasExtra("IS_RESTART") && !intent.getBooleanExtra("IS_RESTART", true)) {
                        val returnIntent = Intent()
                        returnIntent.putExtra("COUNTRY", countryCode)
                        setResult(Activity.RESULT_OK, returnIntent)
                    } else {
                        // This local intent shadows the activity's intent. CLEAR_TASK combined
                        // with NEW_TASK drops the existing back stack, so the splash screen starts
                        // alone.
                        val intent = Intent(this@ChangeCountryActivity, com.dorvetia.dorvetia2.views.splash.SplashActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                    // Finishing in both branches closes the picker once the choice has been
                    // handled.
                    finish()
                }

            }


        }
    }
}
