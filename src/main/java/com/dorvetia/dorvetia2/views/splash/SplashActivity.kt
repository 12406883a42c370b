/*
 * Runs the app's entry screen. `onCreate` builds the UI, fetches the country list when nobody is
 * signed in, and checks for a dynamic link. After a 1.5 s delay, a signed-in user is routed to a
 * dashboard; otherwise the screen animates into a layout offering email, social and guest
 * ("Continue") entry. Social logins go through Parse helpers, and `routeUser` then picks a driver,
 * business or home screen. The guest path goes through `SplashPresenter`, which answers through
 * the `SplashView` methods. The country picker is shown only after both the layout transition and
 * a config with several countries have finished.
 */
package com.dorvetia.dorvetia2.views.splash

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.transition.Transition
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.ConfigurationCompat
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.dashboard.BusinessDashboardActivity
import com.dorvetia.dorvetia2.driver.views.dashboard.DriverDashboardActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.ConfigFetchCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.changecountry.ChangeCountryActivity
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.dorvetia.dorvetia2.views.login.LoginActivity
import com.dorvetia.dorvetia2.views.register.RegisterActivity
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.parse.LogInCallback
import com.parse.ParseConfig
import com.parse.ParseUser
import com.squareup.picasso.Picasso

class SplashActivity : BaseActivity(),SplashView {

    /**
     * Receives this activity as its `SplashView`. It is started only by the Continue tap and
     * replies through `navigateToDashboard` or `showError`.
     */
    val presenter = SplashPresenter(this)

    // Holds the splash delay, so leaving the screen cancels it.
    private val handler = Handler()

    /**
     * Filled from the remote config only when nobody is signed in at launch. The picker opens only
     * if it holds more than one code.
     */
    var countryCodes = arrayListOf<String>()
    /**
     * Handshake flag between the transition end and the config load: whichever finishes second
     * finds it true and shows `layoutCountry`. For example, a config with 3 codes sets it first,
     * then the transition end sees true and shows the layout. With 1 code, only the transition
     * sets it, and the layout stays hidden.
     */
    var countryLayoutVisible=false
    /**
     * Checks the launch intent for a pending dynamic link. Listeners added with an `Activity` are
     * removed when that activity stops.
     */
    private fun checkDynamicLinks() {
        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener(this, DynamicLinkSuccessListener)
            .addOnFailureListener(this, DynamicLinkFailureListener)
    }

    /**
     * Presenter error path: closes the progress dialog opened by Continue, then toasts the
     * message.
     */
    override fun showError(message: String) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(message,this)
    }

    /**
     * Acts only when a Parse user exists: it records the email login type, opens home and
     * finishes. Without a user, only the dialog closes and the splash stays.
     */
    override fun navigateToDashboard() {
        dismissProgressDialog()
        if (ParseUser.getCurrentUser()!=null){
            preferences?.putString(AppConfig.PrefKeys.loginTypeKey(), AppConfig.emailLoginType())

            startActivity(Intent(this,HomeActivity::class.java))
            finish()
        }
    }

    /**
     * Every result goes to both the Facebook and Google helpers so their pending sign-ins can
     * complete. A successful picker result updates only the label, from the `COUNTRY` extra.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        com.parse.facebook.ParseFacebookUtils.onActivityResult(requestCode,resultCode,data)
        com.parse.google.ParseGoogleUtils.onActivityResult(requestCode, resultCode, data)
        if (requestCode== AppConfig.countryRequestCode() && resultCode== Activity.RESULT_OK){
            findViewById<AppCompatTextView>(R.id.buttonSelectCountry).setText(DorvetiaUtils.countryDisplayName(data!!.getStringExtra("COUNTRY")))
        }
    }

    private fun setupSplashUi() {
        Picasso.get().load(R.drawable.logo_dorvetia).into(findViewById<AppCompatImageView>(R.id.imageViewLogo))

        // Runs only while no language is stored. A system language other than en or ar (for
        // example fr) leaves it unset.
        if (preferences?.getString(AppConfig.PrefKeys.languageKey(), null) == null) {
            // set app default on device language (the system's: this activity's resources carry the app language)
            val deviceLang =
                ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
            if (deviceLang.language == "en" || deviceLang.language == "ar") {
                preferences?.putString(
                    AppConfig.PrefKeys.languageKey(),
                    deviceLang.language
                )
            }
        }
        // Posted on `handler` so `onDestroy` can cancel it. A signed-in user is routed; otherwise
        // the options layout is shown.
        handler.postDelayed(
            {
                if (ParseUser.getCurrentUser() != null) {
                    // go to main activity
                    routeUser()
                } else {
                    // Swaps the root to `layout_splash`. `onTransitionEnd` is the transition's
                    // half of the `countryLayoutVisible` handshake.
                    DorvetiaUtils.transitionToLayout(
                        this,
                        R.layout.layout_splash,
                        findViewById<ConstraintLayout>(R.id.root),object:Transition.TransitionListener{
                            override fun onTransitionStart(transition: Transition?) {

                            }

                            override fun onTransitionEnd(transition: Transition?) {

                                if (countryLayoutVisible) {
                                    findViewById<FrameLayout>(R.id.layoutCountry).visibility =
                                        View.VISIBLE
                                }
                                countryLayoutVisible=true
                            }
                            override fun onTransitionCancel(transition: Transition?) {

                            }

                            override fun onTransitionPause(transition: Transition?) {

                            }

                            override fun onTransitionResume(transition: Transition?) {

                            }
                        }
                    )
                    // "en" puts each login icon on the left; any other language puts it on the
                    // right. Exceptions are swallowed, leaving the icons unset.
                    try {
                    if (AppConfig.getLanguage()=="en"){
                        findViewById<DorvetiaTextView>(R.id.textViewFacebook).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_facebook,0,0,0)
                        findViewById<DorvetiaTextView>(R.id.textViewTwitter).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_twitter,0,0,0)
                        findViewById<DorvetiaTextView>(R.id.textViewGoogle).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_google,0,0,0)
                        findViewById<DorvetiaTextView>(R.id.textViewEmail).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email,0,0,0)

                    }
                    else{
                        findViewById<DorvetiaTextView>(R.id.textViewFacebook).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_facebook,0)
                        findViewById<DorvetiaTextView>(R.id.textViewTwitter).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_twitter,0)
                        findViewById<DorvetiaTextView>(R.id.textViewGoogle).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_google,0)
                        findViewById<DorvetiaTextView>(R.id.textViewEmail).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_email,0)

                    }
                        }
                        catch (ex:Exception){}
                }
            },
            1500
        ) // delay to splash
        // Login and email registration open with a scene transition on API 21 and up, and the
        // splash stays behind them.
        findViewById<DorvetiaTextView>(R.id.textViewLogin).setOnClickListener(View.OnClickListener {
            val loginIntent = Intent(this@SplashActivity, LoginActivity::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startActivity(
                    loginIntent,
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                )
            } else {
                startActivity(loginIntent)
            }
        })
        findViewById<DorvetiaTextView>(R.id.textViewEmail).setOnClickListener(View.OnClickListener {
            val registerIntent = Intent(this@SplashActivity, RegisterActivity::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startActivity(
                    registerIntent,
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                )
            } else {
                startActivity(registerIntent)
            }
        })
        // Shows progress first; the presenter's reply through `showError` or `navigateToDashboard`
        // closes it.
        findViewById<DorvetiaTextView>(R.id.textViewContinue).setOnClickListener(object:View.OnClickListener{
            override
            fun onClick(v: View?) {
                showProgressDialog()
                presenter.start()
            }
        })

        // Initial label from `AppConfig`. It is later replaced by a matching device region in
        // `onCreate` or by a picker result.
        findViewById<AppCompatTextView>(R.id.buttonSelectCountry).setText(DorvetiaUtils.countryDisplayName(AppConfig.countryCode()))
        findViewById<AppCompatTextView>(R.id.buttonSelectCountry).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // With zero or one code the tap does nothing. The list goes out as `COUNTRIES`,
                // and the reply arrives in `onActivityResult`.
                if (countryCodes.size >1) {
                    val countryIntent = Intent(this@SplashActivity, ChangeCountryActivity::class.java)
                    countryIntent.putExtra("COUNTRIES", countryCodes)
                    countryIntent.putExtra("IS_RESTART", false)
                    startActivityForResult(countryIntent, AppConfig.countryRequestCode())
                }
            }
        })
        // Opens registration in business mode through `IS_BUSINESS` without finishing the splash.
        findViewById<AppCompatTextView>(R.id.textViewBusinessRegister).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(this@SplashActivity,RegisterActivity::class.java)
                    .putExtra("IS_BUSINESS",true))

            }
        })

        // Facebook login with a null permission list. The callback closes the dialog and does not
        // read `ex`, so any null user is only logged.
        findViewById<DorvetiaTextView>(R.id.textViewFacebook).setOnClickListener {

            showProgressDialog()
            com.parse.facebook.ParseFacebookUtils.logInWithReadPermissionsInBackground(
                this,
                null,
                LogInCallback { user, ex ->
                    dismissProgressDialog()
                    if (user == null) {
                        Log.d("MyApp", "Uh oh. The user cancelled the Facebook login.")
                    } else {
                        preferences?.putString(AppConfig.PrefKeys.loginTypeKey(), AppConfig.facebookLoginType())
                        routeUser()
                    }
                })
        }


        // Same flow with the Google helper, storing the Google login type before routing.
        findViewById<DorvetiaTextView>(R.id.textViewGoogle).setOnClickListener {

            showProgressDialog()

            com.parse.google.ParseGoogleUtils.logIn(this, LogInCallback { user, ex ->
                dismissProgressDialog()
                if (user == null) {
                    Log.d("MyApp", "Uh oh. The user cancelled the Google login.")
                } else {
                    preferences?.putString(AppConfig.PrefKeys.loginTypeKey(), AppConfig.googleLoginType())
                    routeUser()
                }
            })
        }


        // Same flow with the Twitter helper, storing the Twitter login type before routing.
        findViewById<DorvetiaTextView>(R.id.textViewTwitter).setOnClickListener {

            showProgressDialog()

            com.parse.twitter.ParseTwitterUtils.logIn(this, LogInCallback { user, ex ->
                dismissProgressDialog()
                if (user == null) {
                    Log.d("MyApp", "Uh oh. The user cancelled the Twitter login.")
                } else {
                    preferences?.putString(AppConfig.PrefKeys.loginTypeKey(), AppConfig.twitterLoginType())
                    routeUser()
                }
            })
        }



    }

    /**
     * Chooses a destination from the current user. `userType` "d" with a `companyObj` goes to the
     * driver dashboard. "b" with a `companyObj` and a stored company status of "active" goes to
     * the business dashboard. Anything else goes to home. Example: "b" with no stored status
     * defaults to "pending" and lands on home. The business branch returns right after its own
     * `finish`, so every branch finishes exactly once.
     */
    private fun routeUser() {

        if (ParseUser.getCurrentUser().getString("userType") == "d"&&ParseUser.getCurrentUser().getParseObject("companyObj")!=null) {
            // driver login
            startActivity(Intent(this,DriverDashboardActivity::class.java))
        } else if(ParseUser.getCurrentUser().getString("userType")=="b"&&ParseUser.getCurrentUser().getParseObject("companyObj")!=null&&preferences?.getString(AppConfig.PrefKeys.companyStatusKey(), "pending")=="active"){
            //business user

                startActivity(
                    Intent(
                        this@SplashActivity,
                        BusinessDashboardActivity::class.java
                    )
                )
                finish()
                return

        }
        else {
            startActivity(
                Intent(
                    this@SplashActivity,
                    HomeActivity::class.java
                )
            )

        }
        finish()
    }


    /**
     * A null token removes every pending callback and message on this handler, including the
     * delayed routing.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The layout and `setupSplashUi` come before the config fetch so its callback can find
     * `buttonSelectCountry`. Signed-in users skip the fetch because the delay routes them away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setupSplashUi()
        DorvetiaUtils.prepareApp()
        if (ParseUser.getCurrentUser()==null) {
            DorvetiaUtils.fetchConfig(object : ConfigFetchCallback {
                override fun onConfigLoaded(config: ParseConfig) {
                    countryCodes = config.getList<String>("country") as ArrayList<String>
                    val deviceLang =
                        ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
                    // Preselects the system region if the config lists it. For example, country
                    // "AE" becomes "ae"; if "ae" is present, the label and the stored country
                    // preference are both set.
                    if (countryCodes.contains(deviceLang.country.toLowerCase())) {
                        findViewById<AppCompatTextView>(R.id.buttonSelectCountry).setText(
                            DorvetiaUtils.countryDisplayName(
                                deviceLang.country.toLowerCase()
                            )
                        )
                        preferences?.putString(
                            AppConfig.PrefKeys.countryKey(),
                            deviceLang.country.toLowerCase()
                        )
                    }
                    // Config half of the `countryLayoutVisible` handshake; only a list with more
                    // than one country takes part.
                    if (countryCodes.size  >1) {
                        if (countryLayoutVisible) {
                            findViewById<FrameLayout>(R.id.layoutCountry).visibility =
                                View.VISIBLE
                        }
                        countryLayoutVisible=true
                    }

                }

                // On failure `countryCodes` stays empty, so the picker never opens and the country
                // layout stays hidden.
                override fun onConfigFailed() {
                }
            })
        }

        // Runs on every launch, signed in or not.
        checkDynamicLinks()

    }
}
