/*
 * Hosts the customer home screen, where three fragments share one container and the bottom
 * navigation switches between them by hiding and showing rather than replacing, so each keeps its
 * state. On creation it reads any dynamic link for an order id, checks the Parse session, builds
 * the tabs and applies remote config. Unless the intent carries IS_BUSINESS, it then asks the
 * request handler and the dashboard presenter to load data. Their results come back through the
 * view callbacks below, which show driver requests, upcoming-order dialogs and review prompts, or
 * start Play in-app updates. The update flow needs onVersionsLoaded to create appUpdateManager
 * before checkForAppUpdate runs, and uses updateState to decide whether a cancelled or failed
 * update is retried.
 */
package com.dorvetia.dorvetia2.views.home

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.driver.views.dashboard.DashboardPresenter
import com.dorvetia.dorvetia2.driver.views.dashboard.DashboardView
import com.dorvetia.dorvetia2.fragments.booking.BookingFragment
import com.dorvetia.dorvetia2.fragments.dialogs.UpcomingOrderDialog
import com.dorvetia.dorvetia2.fragments.store.list.StoreFragment
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.ConfigFetchCallback
import com.dorvetia.dorvetia2.utils.DialogCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.views.checkout.CheckoutActivity
import com.dorvetia.dorvetia2.views.myorders.MyOrdersActivity
import com.dorvetia.dorvetia2.views.profile.ProfileFragment
import com.dorvetia.dorvetia2.views.splash.SplashActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.parse.GetCallback
import com.parse.ParseConfig
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback
import kotlinx.android.synthetic.main.activity_home.*
import java.util.Calendar
import java.util.TimeZone

class HomeActivity : BaseActivity(), BottomNavigationView.OnNavigationItemSelectedListener,
    HomeView, VersionCheckView, DashboardView {

    /**
     * Readable from outside but only assigned here. It is the tab shown first and receives order
     * ids from dynamic links.
     */
    var homeFragment: BookingFragment = BookingFragment.create()
        private set
    private val storeFragment: StoreFragment = StoreFragment.newInstance()
    private val profileFragment: ProfileFragment = ProfileFragment.newInstance(ProfileFragment.TYPE_CUSTOMER)
    /**
     * Captured once so every tab transaction below runs on the manager that owns the three
     * fragments.
     */
    private val fragmentManager: FragmentManager = supportFragmentManager
    val requestHandler = OrderRequestHandler(this)
    /**
     * Holds the AppUpdateType chosen by onVersionsLoaded. The initial -1 means no update check has
     * started, so the retry paths that compare against IMMEDIATE do nothing.
     */
    var updateState: Int = -1
        get() {
            return field
        }
        private set
    /**
     * Null until onVersionsLoaded creates it; checkForAppUpdate dereferences it with !!, so that
     * method must not run earlier.
     */
    var appUpdateManager: AppUpdateManager? = null
        get() {
            return field
        }
        private set

    private val dashboardController = DashboardPresenter(this)

    /**
     * Registered by checkForAppUpdate and unregistered in onDestroy.
     */
    private val installStateListener: InstallStateUpdatedListener =
        object : InstallStateUpdatedListener {
            override fun onStateUpdate(state: InstallState) {
                // A downloaded update, which comes from the flexible flow, is installed at once
                // through completeUpdate.
                if (InstallStatus.DOWNLOADED === state.installStatus()) {
                    // Install the downloaded update.
                    appUpdateManager?.completeUpdate()
                } else if (state.installStatus() == InstallStatus.CANCELED || state.installStatus() == InstallStatus.FAILED) {
                    // Only a mandatory update is retried after a cancel or failure, so the user
                    // cannot dismiss it; a flexible one is left alone.
                    if (updateState == AppUpdateType.IMMEDIATE) {
                        checkForAppUpdate(AppUpdateType.IMMEDIATE)
                    }
                }
            }
        }

    /**
     * Runs after the current user is refreshed from the server. When the fetched user has
     * totalRewards equal to 0, it writes a fixed lastReward date and totalRewards 0 onto the
     * current user and saves in the background; any parse or save error is swallowed.
     */
    private object RewardCheckCallback : GetCallback<ParseUser> {
        override fun done(user: ParseUser?, ex: ParseException?) {
            try {
                if (user != null && user.getInt("totalRewards") == 0) {
                    val currentUser = ParseUser.getCurrentUser()
                    currentUser.put(
                        "lastReward",
                        DorvetiaUtils.serverDateFormat().parse("2020-09-01")
                    )
                    currentUser.put("totalRewards", 0)
                    currentUser.saveInBackground()
                }
            } catch (e: Exception) {
            }
        }

    }

    /**
     * With no logged-in user it clears stored preferences, resets the selected company and store,
     * opens the splash screen and finishes. Otherwise it refreshes the user and hands the result
     * to RewardCheckCallback. setupNavigation still runs after this in onCreate, even when the
     * activity is finishing.
     */
    private fun checkUserSession() {
        if (ParseUser.getCurrentUser() == null) {
            preferences?.clear()
            startActivity(Intent(this, SplashActivity::class.java))
            AppConfig.companyId = null
            AppConfig.storeId = null
            finish()
            try {
                ParseUser.logOutInBackground()
            } catch (e: Exception) {
            }
        } else {
            ParseUser.getCurrentUser().fetchInBackground(RewardCheckCallback)
        }
    }

    /**
     * Resolves a Firebase dynamic link from the intent. The listeners are bound to this activity,
     * so they are dropped if it stops before the lookup finishes.
     */
    private fun handleDynamicLink(intent: Intent) {
        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                // Get deep link from result (may be null if no link is found)
                if (pendingDynamicLinkData != null) {
                    try {
                        var deepLink: Uri? = null
                        deepLink = pendingDynamicLinkData.link
                        var orderId: String? = null
                        if (deepLink != null) {
                            // A link ending in ?order=abc yields "abc". A missing parameter leaves
                            // orderId null, and then nothing is loaded.
                            orderId = deepLink.getQueryParameter("order")
                        }
                        Log.e("TAG", orderId.toString())
                        // The id must be set before loadOrder so the fragment loads that order.
                        orderId?.let { homeFragment.setOrderId(it); homeFragment.loadOrder() }
                    } catch (e: Exception) {

                    }
                }
            }
            .addOnFailureListener(
                this
            ) { e -> Log.w("TAG", "getDynamicLink:onFailure", e) }
    }

    /**
     * Adds all three fragments once, tagged "1" to "3", and leaves only the home one visible;
     * onNavigationItemSelected afterwards just toggles visibility.
     */
    private fun setupNavigation() {
        bottom_navigation.setOnNavigationItemSelectedListener(this)
        var fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.container, homeFragment, "1")
        fragmentTransaction.commit()

        fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.container, storeFragment, "2")
        fragmentTransaction.hide(storeFragment)
        fragmentTransaction.commit()

        fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.container, profileFragment, "3")
        fragmentTransaction.hide(profileFragment)
        fragmentTransaction.commit()

        // Arriving from checkout shows the share dialog and opens the orders screen on top,
        // instead of marking the home tab active.
        if (intent.hasExtra("FROM") && intent.getStringExtra("FROM") == "CHECKOUT") {
            showPlaceOrderDialog()
            openMyOrders()
        } else {
            homeFragment.setActive(true)
            bottom_navigation.menu.getItem(0).isChecked = true
        }

        DorvetiaUtils.fetchConfig(object : ConfigFetchCallback {
            override fun onConfigLoaded(config: ParseConfig) {
                // The key is built from the capitalized country code, so code "ab" reads and
                // stores "estimatedDeliveryAb". The value is copied from remote config into
                // preferences.
                preferences?.putInt(
                    java.lang.String.format(
                        "estimatedDelivery%s",
                        AppConfig.countryCode().capitalize()
                    ),
                    config.getInt(
                        java.lang.String.format(
                            "estimatedDelivery%s",
                            AppConfig.countryCode().capitalize()
                        )
                    )
                )
                preferences?.putInt(
                    java.lang.String.format(
                        "estimatedDelivery%s",
                        AppConfig.countryCode().capitalize()
                    ),
                    config.getInt(
                        java.lang.String.format(
                            "estimatedDelivery%s",
                            AppConfig.countryCode().capitalize()
                        )
                    )
                )

                val key =
                    java.lang.String.format(
                        "isStoreOpen%s",
                        AppConfig.countryCode().capitalize()
                    )
                // The store tab is hidden only when the per-country flag is false; nothing here
                // makes it visible again.
                val isStoreOpen = config.getBoolean(key)
                if (!isStoreOpen) {
                    val item: MenuItem =
                        bottom_navigation.menu.findItem(R.id.action_store)
                    item.isVisible = false
                    bottom_navigation.invalidate()
                }
                // Unlike the keys above, the list is matched against the country code as returned,
                // without capitalizing. The result is stored as a boolean either way.
                if (config.getList<String>("cashPaymentAllowedStore")
                        .contains(AppConfig.countryCode())
                ) {
                    preferences?.putBoolean("cashPaymentAllowedStore", true)
                } else {
                    preferences?.putBoolean("cashPaymentAllowedStore", false)
                }
            }

            override fun onConfigFailed() {

            }
        })
    }

    /**
     * Post-order dialog with a transparent background and full width. Share dismisses it, fetches
     * the share text from remote config and opens a system chooser; if the config fetch fails,
     * nothing is shared.
     */
    private fun showPlaceOrderDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_place_order)
        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.findViewById<DorvetiaButton>(R.id.cancelButton).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<DorvetiaButton>(R.id.shareButton).setOnClickListener {
            dialog.dismiss()
            DorvetiaUtils.fetchConfig(object : ConfigFetchCallback {
                override fun onConfigLoaded(config: ParseConfig) {
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    val shareContent = config.getString("shareContentAndroid")
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent)
                    sendIntent.type = "text/plain"
                    val shareIntent = Intent.createChooser(sendIntent, null)
                    startActivity(shareIntent)
                }

                override fun onConfigFailed() {

                }
            })


        }
        dialog.show()
    }

    /**
     * Asks Play for update info and starts the flow of the given type only when an update is
     * available and that type is allowed. The result returns to onActivityResult under
     * updateRequestCode. The install listener is registered on every call.
     */
    private fun checkForAppUpdate(appUpdateType: Int) {
        val appUpdateInfoTask = appUpdateManager!!.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(appUpdateType) && appUpdateInfo.updateAvailability() != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {

                    try {
                        appUpdateManager!!.startUpdateFlowForResult(
                            appUpdateInfo,
                            appUpdateType,
                            // The current activity making the update request.
                            this,
                            AppConfig.updateRequestCode()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        appUpdateManager?.registerListener(installStateListener)
    }

    /**
     * Asks the user to accept or reject a company's driver request. The company name comes from
     * the field that matches the app language: name for English, nameAr otherwise.
     */
    override fun onCompanyRequestReceived(company: ParseObject) {
        var message = String.format(
            getString(R.string.you_received_a_request_from),
            if (AppConfig.getLanguage() == "en") company.getString("name") else company.getString(
                "nameAr"
            )
        )
        val title = getString(R.string.the_service_provider_requested_to_assign_you_as_a_driver)

        DorvetiaUtils.showConfirmDialog(
            this, message, title, getString(R.string.accept),
            getString(R.string.reject), object : DialogCallback {
                override fun onConfirm() {
                    super.onConfirm()
                    // The progress dialog shown here is dismissed in onSessionExpired.
                    showProgressDialog()
                    requestHandler.accept(company)
                }

                override fun onCancel() {
                    super.onCancel()
                    requestHandler.reject(company)
                }
            })
    }

    /**
     * Dismisses any progress dialog and returns to the splash screen.
     */
    override fun onSessionExpired() {
        dismissProgressDialog()
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    /**
     * A successful order request opens My Orders. Any non-OK result from the update flow restarts
     * a mandatory update, so a user who backs out of an immediate update gets the prompt again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == AppConfig.orderRequestCode() && resultCode == RESULT_OK) {
            openMyOrders()
        } else if (requestCode == AppConfig.updateRequestCode() && resultCode != RESULT_OK) {
            if (updateState == AppUpdateType.IMMEDIATE) {
                checkForAppUpdate(AppUpdateType.IMMEDIATE)
            }
        }
    }

    /**
     * Back from the store or profile tab returns to home instead of leaving; only from home does
     * the default back behaviour run.
     */
    override fun onBackPressed() {
        val navigation = bottom_navigation
        if (navigation.selectedItemId != R.id.action_home) {
            navigation.menu.getItem(0).isChecked = true
            onNavigationItemSelected(navigation.menu.getItem(0))
            return
        }
        super.onBackPressed()
    }

    /**
     * The dynamic link is handled first, from the launch intent; onNewIntent covers links that
     * arrive while the activity already exists.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = this.intent
        if (intent != null) {
            handleDynamicLink(intent)
        }
        setContentView(R.layout.activity_home)
        checkUserSession()
        setupNavigation()
        // A business launch skips all data loading and hides the bottom navigation, leaving only
        // the home fragment visible.
        if (!intent.hasExtra("IS_BUSINESS")) {
            requestHandler.loadPendingRequests()
            requestHandler.loadUpcomingOrders()
            requestHandler.loadAppVersions()
            dashboardController.load()
        } else {
            bottom_navigation.visibility = View.GONE
        }
    }

    /**
     * Resets the selected company and store, removes the install listener if updates were set up,
     * and empties the cart and offer lists held on CheckoutActivity.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppConfig.companyId = null
        AppConfig.storeId = null
        if (appUpdateManager != null) {
            appUpdateManager!!.unregisterListener(installStateListener)
        }
        CheckoutActivity.cartList.clear()
        CheckoutActivity.offerList.clear()
    }

    /**
     * Each branch hides the other two fragments and shows the chosen one in a single transaction.
     * Returning true makes the item display as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_home -> {
                homeFragment.setActive(false)
                val fragmentTransaction: FragmentTransaction =
                    fragmentManager.beginTransaction()
                fragmentTransaction.hide(storeFragment)
                fragmentTransaction.hide(profileFragment)
                fragmentTransaction.show(homeFragment)
                fragmentTransaction.commit()
            }
            R.id.action_store -> {
                val fragmentTransaction =
                    fragmentManager.beginTransaction()
                fragmentTransaction.hide(homeFragment)
                fragmentTransaction.hide(profileFragment)
                fragmentTransaction.show(storeFragment)
                fragmentTransaction.commit()
            }
            R.id.action_profile -> {
                val fragmentTransaction =
                    fragmentManager.beginTransaction()

                fragmentTransaction.hide(storeFragment)
                fragmentTransaction.hide(homeFragment)
                fragmentTransaction.show(profileFragment)
                fragmentTransaction.commit()
            }
        }
        return true
    }

    fun openMyOrders() {
        val intent = Intent(this, MyOrdersActivity::class.java)
        startActivity(intent)
    }

    fun refreshStore() {
        storeFragment.refresh()
    }


    /**
     * Lets a dynamic link that reopens this activity load its order too.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            handleDynamicLink(intent)
        }
    }

    /**
     * When checkout has set isFinishRequested, the flag is cleared first so this runs once, and
     * then the home tab is selected.
     */
    override fun onResume() {
        super.onResume()
        if (CheckoutActivity.isFinishRequested) {
            CheckoutActivity.isFinishRequested = false
            val navigation = bottom_navigation
            navigation.menu.getItem(0).isChecked = true
            onNavigationItemSelected(navigation.menu.getItem(0))
            return
        }
    }

    private object ReviewFlowCompleteListener : OnCompleteListener<Void?> {
        override fun onComplete(result: Task<Void?>) {
            // Nothing to do once the review flow has finished.
        }
    }

    /**
     * Proceeds only for a user of type "b" whose company status is "active", or a user of type
     * "d"; a user without a type or company object is ignored. The server values are then copied
     * onto the current user. When the save completes, with or without an error, the app restarts
     * from the splash screen.
     */
    override fun onUserUpdated(user: ParseUser) {
        if (user.getString("userType").isNullOrEmpty() || user.getParseObject("companyObj") == null) {
            return
        }
        if (!(user.getString("userType") == "b" && user.getParseObject("companyObj")
                ?.getString("status") == "active") && user.getString("userType") != "d"
        ) {
            return
        }

        // Stores the company status in preferences under its config key.
        preferences?.putString(
            AppConfig.PrefKeys.companyStatusKey(),
            user.getParseObject("companyObj")?.getString("status")
        )

        val currentUser = ParseUser.getCurrentUser()

        if (user.getString("userType") != null) {
            currentUser.put("userType", user.getString("userType")!!)
        } else {
            currentUser.remove("userType")
        }

        if (user.getParseObject("companyObj") != null) {
            currentUser.put("companyObj", user.getParseObject("companyObj")!!)
        }

        currentUser.saveInBackground(object : SaveCallback {
            override fun done(e: ParseException?) {
                startActivity(Intent(this@HomeActivity, SplashActivity::class.java))
                finish()
            }
        })

    }

    /**
     * Creates the update manager, then picks the update type. If the installed version is not in
     * the list, for example "1.0" against ["1.1","1.2"], the update is mandatory. If it is listed,
     * a flexible update is offered once per version, with the version string used as the
     * preference key that marks it as offered.
     */
    override fun onVersionsLoaded(versions: List<String>) {

        appUpdateManager = AppUpdateManagerFactory.create(this)

        if (!versions.contains(DorvetiaUtils.getCurrentVersion())) {
            updateState = AppUpdateType.IMMEDIATE
            checkForAppUpdate(AppUpdateType.IMMEDIATE)
        } else {
            if (!preferences!!.getBoolean(DorvetiaUtils.getCurrentVersion(), false)) {
                preferences!!.putBoolean(DorvetiaUtils.getCurrentVersion(), true)
                updateState = AppUpdateType.FLEXIBLE
                checkForAppUpdate(AppUpdateType.FLEXIBLE)
            }
        }
    }

    override fun onMessage(msg: String) {

    }

    /**
     * Shows a dialog for an order whose service ended less than two days ago or has not ended yet.
     */
    override fun onUpcomingOrder(orderObject: ParseObject) {
        try {
            // The end time is dayDate with hour serviceTime, minute serviceTimeMin and seconds 0,
            // plus serviceDuration in whole hours, so 2.5 adds 2.
            val orderDate = orderObject.getDate("dayDate")
            val cal: Calendar = Calendar.getInstance()
            cal.time = orderDate
            cal.set(Calendar.HOUR_OF_DAY, orderObject.getInt("serviceTime"))
            cal.set(Calendar.MINUTE, orderObject.getInt("serviceTimeMin"))
            cal.set(Calendar.SECOND, 0)
            cal.add(Calendar.HOUR, orderObject.getDouble("serviceDuration").toInt())
            val tz: TimeZone =
                TimeZone.getTimeZone(DorvetiaUtils.getTimeZoneId(AppConfig.countryCode()))
            cal.timeZone = tz
            val currentTime = DorvetiaUtils.getCurrentDate()
            // Counts whole days since the end, truncated toward zero. An end 30 hours ago gives 1
            // and shows the dialog; 50 hours ago gives 2 and does not. A future end gives 0 or
            // less and also shows it.
            val diff: Long = (currentTime.time - cal.timeInMillis) / (1000 * 60 * 60 * 24)
            if (diff < 2) {
                val dialog = UpcomingOrderDialog.newInstance(orderObject)
                val fragmentTransaction: FragmentTransaction =
                    supportFragmentManager.beginTransaction()
                // commitAllowingStateLoss lets the dialog be added even if this callback arrives
                // after the activity has saved its state.
                fragmentTransaction.add(dialog, null)
                fragmentTransaction.commitAllowingStateLoss()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onOrdersLoaded(orders: List<ParseObject>) {
        super.onOrdersLoaded(orders)
    }

    /**
     * Requests review info from Play and launches the in-app review only if that request succeeds;
     * the outcome of the review flow itself is ignored.
     */
    override fun showReviewPrompt() {
        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = request.result
                val flow = manager.launchReviewFlow(this, reviewInfo)
                flow.addOnCompleteListener(ReviewFlowCompleteListener)
            }
        }
    }
}
