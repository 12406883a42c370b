/*
 * Runs the home screen of a business account and drives it from presenter callbacks. On creation
 * it sends a logged-out user back to the splash screen. Otherwise it reads the company from the
 * current Parse user and builds the availability list. It then asks the presenters for timeslots,
 * orders, action-needed orders and the list of versions. The timeslots and orders callbacks refill
 * two lists that the adapter reads in place. The versions callback picks an in-app update mode,
 * and the install listener and onActivityResult use that mode to decide whether to retry.
 * onUserUpdated copies server-side user fields onto the local user and restarts the app from the
 * splash screen.
 */
package com.dorvetia.dorvetia2.business.views.dashboard

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.actionneeded.BusinessActionNeededActivity
import com.dorvetia.dorvetia2.business.views.availability.AddAvailabilityActivity
import com.dorvetia.dorvetia2.business.views.orders.BusinessOrdersActivity
import com.dorvetia.dorvetia2.business.views.profile.BusinessProfileActivity
import com.dorvetia.dorvetia2.business.views.share.BusinessShareActivity
import com.dorvetia.dorvetia2.models.TimeSlot
import com.dorvetia.dorvetia2.driver.views.dashboard.DashboardPresenter
import com.dorvetia.dorvetia2.driver.views.dashboard.DashboardView
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.dorvetia.dorvetia2.views.company.reviews.ReviewsActivity
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.dorvetia.dorvetia2.views.splash.SplashActivity
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.parse.ParseObject
import com.parse.ParseUser
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_business_dashboard.*
import java.util.ArrayList
import java.util.Date

/**
 * Acts as the callback target for two presenters: BusinessDashboardPresenter and
 * DashboardPresenter, which is reached through the refresher field.
 */
class BusinessDashboardActivity : BaseActivity(), BusinessDashboardView, BusinessDashboardActions,
    DashboardView {


    /**
     * Stays null until onCreate reads it from the current user, and onCompanyLoaded replaces it
     * later; while it is null, refreshCompany and loadData make no presenter calls for it.
     */
    private var company: ParseObject? = null

    /**
     * Created only in onVersionsLoaded; checkAppUpdate dereferences it with !!, so an update check
     * must not run before that callback.
     */
    private var appUpdateManager: AppUpdateManager? = null
    private val presenter: BusinessDashboardPresenter = BusinessDashboardPresenter(this)
    /**
     * This list and orders are the same instances given to AvailabilityAdapter, so the callbacks
     * clear and refill them rather than reassigning them.
     */
    private val timeslots = ArrayList<TimeSlot>()
    private val orders = ArrayList<ParseObject>()
    private val refresher: DashboardPresenter = DashboardPresenter(this)
    /**
     * Stays -1 until onVersionsLoaded sets IMMEDIATE or FLEXIBLE; failed or cancelled updates are
     * retried only when it is IMMEDIATE.
     */
    private var updateMode = -1

    /**
     * Also runs right after onCreate, so the company is re-fetched on the first display and on
     * every return to this screen.
     */
    override fun onResume() {
        super.onResume()
        refreshCompany()
    }

    /**
     * finish() does not stop the caller, which is why onCreate checks the current user again after
     * calling this. Any exception from the background logout is ignored.
     */
    private fun redirectIfLoggedOut() {
        if (null == ParseUser.getCurrentUser()) {
            run {
                preferences?.clear()
            }
            startActivity(Intent(this, SplashActivity::class.java))
            AppConfig.setFreeOrderDialCode(null)
            AppConfig.setFreeOrderPhone(null)
            finish()

            try {
                ParseUser.logOutInBackground()
            } catch (ignored: Exception) {

            }

        }
    }

    private fun refreshCompany() {
        company?.let { presenter.fetchCompany(it) }
    }

    /**
     * Must run after setContentView, because the synthetic view references need the inflated
     * layout.
     */
    private fun setupViews() {

        recyclerViewAvailability.layoutManager =
            LinearLayoutManager(this@BusinessDashboardActivity)
        recyclerViewAvailability.adapter =
            AvailabilityAdapter(timeslots, orders, this@BusinessDashboardActivity)

        cardReviews.setOnClickListener {
            val intent =
                Intent(this@BusinessDashboardActivity, ReviewsActivity::class.java)
            // Passes getCompany(), which can still be null if the user had no companyObj.
            intent.putExtra("DATA", getCompany())
            intent.putExtra("SHOW_ICONS", false)
            intent.putExtra("FROM", "BUSINESS")
            startActivity(intent)
        }

        cardFreeOrder.setOnClickListener {

            showPhoneNumberDialog()

        }

        cardShare.setOnClickListener {
            startActivity(
                Intent(
                    this@BusinessDashboardActivity,
                    BusinessShareActivity::class.java
                )
            )
        }

    }


    /**
     * The progress dialog appears only when a company exists. Of the callbacks in this class, only
     * onCompanyLoaded and showMessage dismiss it. refresher.refresh() runs whether or not there is
     * a company.
     */
    private fun loadData() {
        company?.let {
            showProgressDialog()
            presenter.fetchTimeslots(company!!)
            presenter.fetchOrders(company!!)
        }
        refresher.refresh()
    }

    private fun showPhoneNumberDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_business_free_order_phone_number)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        val editTextCountryCode =
            dialog.findViewById<DorvetiaEditText>(R.id.editTextCountryCode)
        // Only the dial-code field is pre-filled, from the stored value after formatting; the
        // phone field starts empty.
        editTextCountryCode.setText(DorvetiaUtils.formatPhone(AppConfig.freeOrderDialCode()))

        val buttonSave = dialog.findViewById<DorvetiaButton>(R.id.buttonSave)

        // If either field is null or empty, the click is ignored and the dialog stays open with no
        // message.
        buttonSave.setOnClickListener {
            if (dialog.findViewById<DorvetiaEditText>(R.id.editTextCountryCode).text == null || dialog.findViewById<DorvetiaEditText>(
                    R.id.editTextCountryCode
                ).text!!.isEmpty()
            ) {
                return@setOnClickListener
            }

            if (dialog.findViewById<DorvetiaEditText>(R.id.editTextPhoneNumber).text == null || dialog.findViewById<DorvetiaEditText>(
                    R.id.editTextPhoneNumber
                ).text!!.isEmpty()
            ) {
                return@setOnClickListener
            }

            // Both values are saved through the companion before HomeActivity opens with
            // IS_BUSINESS set, and only then is the dialog closed.
            storeDialCode(dialog.findViewById<DorvetiaEditText>(R.id.editTextCountryCode).text.toString())
            storePhoneNumber(
                dialog.findViewById<DorvetiaEditText>(R.id.editTextPhoneNumber).text.toString()
            )

            startActivity(
                Intent(
                    this@BusinessDashboardActivity,
                    HomeActivity::class.java
                ).putExtra("IS_BUSINESS", true)
            )
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Fetches the update info asynchronously. The update flow starts only when an update is
     * available and the given type is allowed, and its result comes back to onActivityResult under
     * AppConfig.updateRequestCode().
     */
    private fun checkAppUpdate(updateType: Int) {
        val appUpdateInfoTask = appUpdateManager!!.appUpdateInfo

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(updateType)
            ) {
                if (appUpdateInfo.updateAvailability() != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    try {
                        // Request the update.
                        getAppUpdateManager()!!.startUpdateFlowForResult(
                            appUpdateInfo,
                            updateType,
                            this@BusinessDashboardActivity,
                            AppConfig.updateRequestCode()
                        )
                    } catch (ex: Exception) {
                        // A failure to launch the flow is only logged, so no update dialog
                        // appears.
                        ex.printStackTrace()
                    }
                }
            }
        }

        // Registered right after the request is issued and before the async result arrives, so
        // download and install states reach installStateListener.
        appUpdateManager?.registerListener(installStateListener)
    }

    /**
     * Saves the company in the field and in AppConfig.companyHolder, and caches its status,
     * country code and country display name in preferences. The !! on "country" requires every
     * loaded company to have a country.
     */
    override fun onCompanyLoaded(company: ParseObject) {
        dismissProgressDialog()
        this.company = company
        AppConfig.companyHolder.company = company
        preferences?.putString(AppConfig.PrefKeys.companyStatusKey(), company.getString("status"))
        preferences?.putString(AppConfig.PrefKeys.countryKey(), company.getString("country"))
        preferences?.putString(
            AppConfig.PrefKeys.countryNameKey(),
            DorvetiaUtils.countryDisplayName(company.getString("country")!!)
        )


        // Only the language "en" shows "name"; any other language shows "nameAr".
        if (AppConfig.getLanguage() == "en") {
            textViewCompanyName.text = company.getString("name")
        } else {
            textViewCompanyName.text = company.getString("nameAr")
        }
        textViewRating.text =
            DorvetiaUtils.formatRating(
                this,
                company.getDouble("ratings"),
                company.getInt("totalRatings")
            )

        Picasso.get().load(company.getParseFile("headerPhoto")?.url).into(imageHeader)
        Picasso.get().load(company.getParseFile("logo")?.url).into(imageLogo)

        // The inactive banner is hidden only when isActive is true and isSleeping is false. For
        // example, an active company that is sleeping still shows it.
        if (company.getBoolean("isActive") && !company.getBoolean("isSleeping")) {
            textViewInActive.visibility = View.GONE
        } else {
            textViewInActive.visibility = View.VISIBLE
        }
    }

    override fun onDateSelected(date: Date) {
        val intent = Intent(this, BusinessOrdersActivity::class.java)
        // START_DATE and END_DATE hold the same formatted date, so the orders screen covers that
        // single day.
        intent.putExtra("START_DATE", DorvetiaUtils.serverDateFormat().format(date))
        intent.putExtra("END_DATE", DorvetiaUtils.serverDateFormat().format(date))
        startActivity(intent)
    }

    override fun showMessage(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showAlert(msg, this)
    }

    override fun onOrdersLoaded(ordersList: List<ParseObject>) {
        orders.clear()
        orders.addAll(ordersList)
        recyclerViewAvailability.adapter?.notifyDataSetChanged()
    }

    /**
     * If the user is type "b" with a company whose status is "active", nothing changes. Any other
     * case copies the status into preferences, mirrors userType and companyObj onto the local
     * user, saves it, and restarts the app from the splash screen.
     */
    override fun onUserUpdated(user: ParseUser) {
        if (!user.getString("userType").isNullOrEmpty() && user.getString("userType")!! == "b"
            && null != user.getParseObject("companyObj")
            && (user.getParseObject("companyObj") !!.getString("status") == "active")
        ) {
            return
        }

        // Throws when companyObj is null; the catch lets the sync continue without updating the
        // cached status.
        try {
            preferences?.let {
                it.putString(
                    AppConfig.PrefKeys.companyStatusKey(),
                    user.getParseObject("companyObj")!!.getString("status")
                )
            }
        } catch (ignored: Exception) {

        }

        // Removes a field when the server copy lacks it, so the local user ends up matching the
        // server values for these two keys.
        val currentUser = ParseUser.getCurrentUser()
        if(null == user.getString("userType")) {
            currentUser.remove("userType")
        }else {
            currentUser.put("userType", user.getString("userType")!!)
        }

        if(null == user.getParseObject("companyObj")) {
            currentUser.remove("companyObj")
        }else {
            currentUser.put("companyObj", user.getParseObject("companyObj")!!)
        }

        // The callback ignores its error argument, so the restart happens whether or not the save
        // succeeded.
        currentUser.saveInBackground {

            startActivity(Intent(this@BusinessDashboardActivity, SplashActivity::class.java))
            finish()
        }


    }

    override fun onAvailabilityRequested(
        date: Date,
        ordersList: ArrayList<ParseObject>,
        position: Int
    ) {
        val intent = Intent(this, AddAvailabilityActivity::class.java)
        intent.putExtra("DATE", date.time)
        intent.putExtra("ORDERS", ordersList)
        intent.putExtra("POSITION", position)
        startActivity(intent)
    }

    override fun onTimeslotsLoaded(timeslots: List<TimeSlot>) {
        this.timeslots.clear()
        this.timeslots.addAll(timeslots)
        recyclerViewAvailability.adapter?.notifyDataSetChanged()
    }

    /**
     * Opens the action-needed screen only when there are orders and the current user is type "b".
     * The shared static list is cleared and refilled first, because that screen reads its orders
     * from there.
     */
    override fun onActionNeededOrders(ordersList: List<ParseObject>) {

        if (ordersList.isNotEmpty() && (null != ParseUser.getCurrentUser()) && !ParseUser.getCurrentUser()
                .getString("userType").isNullOrEmpty() && ParseUser.getCurrentUser()
                .getString("userType") == "b"
        ) {
            BusinessActionNeededActivity.getOrders().clear()
            BusinessActionNeededActivity.getOrders().addAll(ordersList)
            startActivity(Intent(this, BusinessActionNeededActivity::class.java))
        }
    }

    /**
     * Read by installStateListener to decide whether a cancelled or failed install should be
     * retried.
     */
    fun getUpdateMode(): Int {
        return updateMode
    }

    fun getCompany(): ParseObject? {
        return company
    }

    fun getAppUpdateManager(): AppUpdateManager? {
        return appUpdateManager
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a non-OK result for the update request code triggers a retry, and only in IMMEDIATE
        // mode; a refused flexible update is left alone.
        if (requestCode == AppConfig.updateRequestCode()) {
            if (resultCode != Activity.RESULT_OK) {
                // If the update is cancelled or fails,
                // request to start the update again.
                if (updateMode == AppUpdateType.IMMEDIATE) {
                    checkAppUpdate(AppUpdateType.IMMEDIATE)
                }
            }
        }
    }

    /**
     * DOWNLOADED calls completeUpdate, which installs the update. CANCELED or FAILED start a new
     * check only in IMMEDIATE mode, so an immediate update keeps being requested.
     */
    private val installStateListener: InstallStateUpdatedListener = object : InstallStateUpdatedListener {
        override fun onStateUpdate(installState: InstallState) {
            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                getAppUpdateManager()?.completeUpdate()
            } else if ((installState.installStatus() == InstallStatus.CANCELED || installState.installStatus() == InstallStatus.FAILED) && getUpdateMode() == AppUpdateType.IMMEDIATE) {
                checkAppUpdate(AppUpdateType.IMMEDIATE)
            }
        }

    }

    /**
     * The order matters. The layout is set before the toolbar, the login check comes before any
     * use of the user, and setupViews attaches the adapter before loadData starts callbacks that
     * notify it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_dashboard)
        setSupportActionBar(toolbar)
        title = ""

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_action_menu)

        redirectIfLoggedOut()
        if (ParseUser.getCurrentUser() == null) return
        // May be null; every later use of company goes through a null check or passes it on as it
        // is.
        company = ParseUser.getCurrentUser().getParseObject("companyObj")

        setupViews()
        loadData()
        presenter.fetchActionNeeded()
        presenter.fetchVersions()
    }

    companion object {
        /**
         * Formats the stored dial code when the class loads and throws the result away.
         */
        init {
            run {
                DorvetiaUtils.formatPhone(AppConfig.freeOrderDialCode())
            }
        }

        fun saveDialCode(value: String?) { AppConfig.setFreeOrderDialCode(value) }


        fun savePhoneNumber(value: String) { AppConfig.setFreeOrderPhone(value) }





        /**
         * storeDialCode and storePhoneNumber only forward to the save methods, which write to
         * AppConfig.
         */
        fun storeDialCode(value: String?) {
            saveDialCode(value)
        }


        fun storePhoneNumber(value: String) {
            savePhoneNumber(value)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_business_dashboard, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses a null-safe call because the manager exists only after onVersionsLoaded has run.
        appUpdateManager?.unregisterListener(installStateListener)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {

            // Reloads the company, timeslots and orders, and triggers the refresher. Every branch
            // then falls through to super.
            R.id.action_refresh -> {
                refreshCompany()
                loadData()

            }

            R.id.action_needed -> {
                presenter.fetchActionNeeded()
            }

            android.R.id.home -> {
                val intent =
                    Intent(this@BusinessDashboardActivity, BusinessProfileActivity::class.java)
                // Sends the current company, which may be null, to the profile screen opened by
                // the navigation icon.
                intent.putExtra("COMPANY", company)
                startActivity(intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A current version missing from the list forces an IMMEDIATE update check. Otherwise a
     * FLEXIBLE check runs once per version, tracked by a boolean preference keyed by the version
     * string. For example, with the list ["2.1","2.2"], version "2.0" goes IMMEDIATE. Version
     * "2.2" gets one flexible check on its first run, and no check after that.
     */
    override fun onVersionsLoaded(versions: List<String>) {
        appUpdateManager = AppUpdateManagerFactory.create(this@BusinessDashboardActivity)
        if (!versions.contains(DorvetiaUtils.getCurrentVersion())) {
            updateMode = AppUpdateType.IMMEDIATE
            checkAppUpdate(AppUpdateType.IMMEDIATE)
        } else {
            if (!preferences!!.getBoolean(DorvetiaUtils.getCurrentVersion(), false)) {
                run {
                    preferences!!.putBoolean(DorvetiaUtils.getCurrentVersion(), true)
                }
                updateMode = AppUpdateType.FLEXIBLE
                checkAppUpdate(AppUpdateType.FLEXIBLE)
            }
        }
    }

}
