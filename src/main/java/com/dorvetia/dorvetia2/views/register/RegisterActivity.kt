/*
 * Collects name, email and password for sign-up and hands them to RegisterPresenter, which reports
 * back through the RegisterView methods this activity implements. showLoading opens the progress
 * dialog, while showError, showErrorResource and navigateAfterLogin each close it first, so every
 * reported outcome ends the loading state. An IS_BUSINESS extra in the launching intent changes
 * the heading and also opens the company details screen after a successful registration.
 * navigateAfterLogin routes the new user by user type to the driver dashboard, the business
 * dashboard or home.
 */
package com.dorvetia.dorvetia2.views.register

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.company.BusinessCompanyDetailsActivity
import com.dorvetia.dorvetia2.business.views.dashboard.BusinessDashboardActivity
import com.dorvetia.dorvetia2.driver.views.dashboard.DriverDashboardActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.parse.ParseUser

class RegisterActivity : BaseActivity(), RegisterView {


    /**
     * Created with this activity as its view when the activity object is constructed, before
     * onCreate runs.
     */
    val presenter: RegisterPresenter = RegisterPresenter(this)


    private fun setupRegisterButton() {
        if (intent.hasExtra("IS_BUSINESS")) {
            findViewById<DorvetiaTextView>(R.id.textViewRegister).text = getString(R.string.register_as_company)
        }
        findViewById<DorvetiaButton>(R.id.buttonRegister).setOnClickListener {
            // Field text is passed untrimmed, in the order name, email, password.
            presenter.register(findViewById<DorvetiaEditText>(R.id.editTextFullName).text.toString(), findViewById<DorvetiaEditText>(R.id.editTextEmail).text.toString(),
                    findViewById<DorvetiaEditText>(R.id.editTextPassword).text.toString())
        }
    }

    override fun showError(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(msg, this)
    }

    override fun showErrorResource(resource: Int) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(resources.getString(resource), this)
    }

    override fun showLoading() {
        showProgressDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setupRegisterButton()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun navigateAfterLogin() {
        dismissProgressDialog()
        if (ParseUser.getCurrentUser() != null) {
            // Records the logged-in flag in preferences before leaving. When no current user
            // exists, nothing here runs and the activity stays open.
            getPreferences()?.putString(AppConfig.PrefKeys.loggedInKey(), "true")
            if (ParseUser.getCurrentUser().getString("userType") == "d") {
                val intent = Intent(this, DriverDashboardActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } else if (ParseUser.getCurrentUser().getString("userType") == "b" &&
                    ParseUser.getCurrentUser().containsKey("companyObj")
                    && getPreferences()?.getString(AppConfig.PrefKeys.companyStatusKey(), "pending") == "active"
            ) {
                // Reached only for user type "b" that has a companyObj field and a stored company
                // status of "active". A missing status defaults to "pending", so such a user falls
                // through to home.
                val intent = Intent(this, BusinessDashboardActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } else {
                val intent = Intent(this, HomeActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                // Forwards the DATA extra this screen received so that home gets it too.
                if (getIntent().hasExtra("DATA")) {
                    intent.putExtra("DATA", getIntent().getStringExtra("DATA"))
                }
                startActivity(intent)
            }

            // Here intent is this activity's launching intent, because the local intents above are
            // scoped to their branches. The details screen starts after the dashboard or home.
            if (intent.hasExtra("IS_BUSINESS")) {
                startActivity(Intent(this, BusinessCompanyDetailsActivity::class.java))
            }
            finish()
        }
    }
}
