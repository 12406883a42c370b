/*
 * Shows the company's name and logo when COMPANY was passed, and sends each menu row to its
 * screen. Only the reviews row passes the company on; the other screens are started with no
 * extras. Logging out clears local preferences, session data and the held company first. It then
 * waits for the server logout before restarting the app at the splash screen, with the old task
 * cleared.
 */
package com.dorvetia.dorvetia2.business.views.profile

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.bankaccount.BusinessBankAccountActivity
import com.dorvetia.dorvetia2.business.views.cities.BusinessCitiesActivity
import com.dorvetia.dorvetia2.business.views.company.BusinessCompanyDetailsActivity
import com.dorvetia.dorvetia2.business.views.salesreport.BusinessSalesAndReportActivity
import com.dorvetia.dorvetia2.business.views.services.category.BusinessServicesActivity
import com.dorvetia.dorvetia2.business.views.share.BusinessShareActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.company.reviews.ReviewsActivity
import com.dorvetia.dorvetia2.views.splash.SplashActivity
import com.parse.ParseObject
import com.parse.ParseUser
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_business_profile.*

/**
 * The business owner's menu, opened from the dashboard's home button with COMPANY (null while
 * the dashboard has no company yet): the company's reviews, the posts to share, the company's
 * screens (details, services, cities and areas, bank account, sales report), and logging out.
 */
class BusinessProfileActivity : BaseActivity() {

    private var company: ParseObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_profile)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Null when the extra is missing; the header then keeps its layout defaults, and the
        // reviews row passes a null DATA extra.
        company = intent.getParcelableExtra("COMPANY")
        company?.let {
            // Any language other than "en" shows the Arabic name.
            textViewProfileCompanyName.text = it.getString(if (AppConfig.getLanguage() == "en") "name" else "nameAr")
            Picasso.get().load(it.getParseFile("logo")?.url).into(imageViewProfileLogo)
        }

        // The same extras as the dashboard's reviews card.
        textViewMenuReviews.setOnClickListener {
            val intent = Intent(this, ReviewsActivity::class.java)
            intent.putExtra("DATA", company)
            intent.putExtra("SHOW_ICONS", false)
            intent.putExtra("FROM", "BUSINESS")
            startActivity(intent)
        }

        textViewMenuShare.setOnClickListener {
            startActivity(Intent(this, BusinessShareActivity::class.java))
        }

        textViewMenuCompanyDetails.setOnClickListener {
            startActivity(Intent(this, BusinessCompanyDetailsActivity::class.java))
        }
        textViewMenuServices.setOnClickListener {
            startActivity(Intent(this, BusinessServicesActivity::class.java))
        }
        textViewMenuCities.setOnClickListener {
            startActivity(Intent(this, BusinessCitiesActivity::class.java))
        }
        textViewMenuBankAccount.setOnClickListener {
            startActivity(Intent(this, BusinessBankAccountActivity::class.java))
        }
        textViewMenuSalesReport.setOnClickListener {
            startActivity(Intent(this, BusinessSalesAndReportActivity::class.java))
        }

        textViewMenuLogout.setOnClickListener { logOut() }
    }

    // Clears what the dashboard clears for a signed-out user, then starts again from the splash
    // screen.
    private fun logOut() {
        // Local state is cleared before the network call, so the app is signed out locally at
        // once.
        showProgressDialog()
        preferences?.clear()
        DorvetiaUtils.clearSessionData()
        AppConfig.companyHolder.company = null
        // The callback ignores its error argument, so the splash screen opens whether or not the
        // server logout succeeded.
        ParseUser.logOutInBackground {
            dismissProgressDialog()
            val intent = Intent(this, SplashActivity::class.java)
            // CLEAR_TASK with NEW_TASK removes every activity of the task, so back from the splash
            // screen cannot return to the business screens.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up acts like back, returning to the screen that opened this menu.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
