/*
 * Provides the login screen for LoginPresenter. The email field is pre-filled from preferences,
 * and the button passes the typed email and password to the presenter. The presenter answers
 * through the LoginView callbacks: showProgress opens a dialog, and every other callback closes
 * it. On success, navigateToDashboard saves the email and starts a driver, business or home screen
 * by user type, replacing the whole task.
 */
package com.dorvetia.dorvetia2.views.login

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.dashboard.BusinessDashboardActivity
import com.dorvetia.dorvetia2.driver.views.dashboard.DriverDashboardActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.forgotpassword.ForgotPasswordActivity
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.parse.ParseUser

class LoginActivity : BaseActivity(),LoginView {


    /**
     * Created with the activity itself as its view, so the presenter's callbacks land on the
     * overrides below.
     */
    val presenter = LoginPresenter(this)

    private fun initViews() {
        // Pre-fills the email saved by navigateToDashboard, or an empty string on first use.
        findViewById<DorvetiaEditText>(R.id.editTextEmail).setText(getPreferences()?.getString(AppConfig.PrefKeys.emailKey(),""))

        findViewById<DorvetiaButton>(R.id.loginBtn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Reads both fields at click time and passes their text without trimming.
                presenter.login(findViewById<DorvetiaEditText>(R.id.editTextEmail).text.toString(),findViewById<DorvetiaEditText>(R.id.editTextPassword).text.toString())
            }
        })


        findViewById<DorvetiaTextView>(R.id.forgotPasswordBtn).setOnClickListener(object  : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(this@LoginActivity,ForgotPasswordActivity::class.java))
            }
        })

    }


    /**
     * Closes the dialog from showProgress before showing the message, so an error never leaves the
     * spinner up.
     */
    override fun showError(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(msg,this)
    }

    /**
     * Same as showError, but the message arrives as a string resource id and is resolved here.
     */
    override fun showErrorResId(msg: Int) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(resources.getString(msg),this)
    }

    override fun showProgress() {
        showProgressDialog()
    }

    /**
     * Acts only when a current Parse user exists. Otherwise the dialog closes and the login screen
     * stays open.
     */
    override fun navigateToDashboard() {
        dismissProgressDialog()


        ParseUser.getCurrentUser()?.let {
            // Saves the email for the next visit to this screen.
            getPreferences()?.putString(AppConfig.PrefKeys.emailKey(), AppConfig.currentEmail())

            // A "userType" of "d" goes to the driver dashboard.
            if (ParseUser.getCurrentUser().getString("userType") == "d") {
                val intent1: Intent = Intent(this@LoginActivity, DriverDashboardActivity::class.java)
                // CLEAR_TASK with NEW_TASK empties the back stack, so back from the dashboard
                // cannot return to login.
                intent1.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent1)

            } else {

                //Check user type
                if (ParseUser.getCurrentUser().getString("userType") == "b" &&
                    ParseUser.getCurrentUser().getParseObject("companyObj") != null
                    && getPreferences()?.getString(AppConfig.PrefKeys.companyStatusKey(), "pending") == "active") {
                    // Needs type "b", a linked "companyObj" and a stored company status of
                    // "active". The status defaults to "pending" when unset, so such business
                    // users go to HomeActivity instead.
                    val intent1: Intent = Intent(this@LoginActivity, BusinessDashboardActivity::class.java)
                    intent1.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent1)
                } else {
                    val intent: Intent = Intent(this@LoginActivity, HomeActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    // Passes the "DATA" extra from this screen on to the home screen.
                    if (getIntent().hasExtra("DATA")) {
                        intent.putExtra("DATA",getIntent().getStringExtra("DATA"))
                    }
                    startActivity(intent)
                }

            }
            finish()

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title =""
        // The !! relies on setSupportActionBar having run just above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        initViews()
    }

    /**
     * The toolbar up arrow behaves like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            when(it.itemId) {
                android.R.id.home -> {
                    onBackPressed()
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
