package com.dorvetia.dorvetia2.views.home

import com.dorvetia.dorvetia2.utils.ConfigFetchCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.FindCallback
import com.parse.ParseConfig
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import java.util.Calendar

/**
 * The home screen's background checks: driver requests from companies, the user's upcoming order
 * and the accepted app versions. Built while the activity is constructed, so nothing here touches
 * the view before a load is asked for. Without a signed-in user every load does nothing.
 *
 * A company asks a user to drive for it with a "DriverRequest": companyObj (the company), email
 * (the invited user's e-mail) and status ("pending", then "accepted" or "rejected").
 */
class OrderRequestHandler(private val view: HomeView) {

    companion object {
        const val REQUEST_CLASS = "DriverRequest"
        const val STATUS_PENDING = "pending"
        const val STATUS_ACCEPTED = "accepted"
        const val STATUS_REJECTED = "rejected"

        // ParseConfig list of the versionName values the server still accepts.
        const val VERSIONS_CONFIG_KEY = "androidVersions"
    }

    // The pending request of each company shown, by the company's objectId.
    private val pendingRequests = HashMap<String, ParseObject>()

    fun loadPendingRequests() {
        val user = ParseUser.getCurrentUser() ?: return
        val email = user.email ?: user.username ?: return
        val query = ParseQuery.getQuery<ParseObject>(REQUEST_CLASS)
        query.whereEqualTo("email", email)
        query.whereEqualTo("status", STATUS_PENDING)
        query.include("companyObj")
        query.findInBackground(FindCallback<ParseObject> { requests: List<ParseObject>?, e: ParseException? ->
            if (e != null) {
                view.onMessage(e.localizedMessage ?: "")
                return@FindCallback
            }
            for (request in requests.orEmpty()) {
                val company = request.getParseObject("companyObj") ?: continue
                pendingRequests[company.objectId] = request
                view.onCompanyRequestReceived(company)
            }
        })
    }

    /**
     * The user becomes the company's driver. The app then starts over, so the splash screen routes
     * the user to the driver dashboard; it starts over after a failed save too, and the request
     * stays pending.
     */
    fun accept(company: ParseObject) {
        val request = pendingRequests.remove(company.objectId) ?: return
        val user = ParseUser.getCurrentUser() ?: return
        request.put("status", STATUS_ACCEPTED)
        user.put("userType", "d")
        user.put("companyObj", company)
        ParseObject.saveAllInBackground(listOf(request, user)) { e: ParseException? ->
            if (e != null) {
                view.onMessage(e.localizedMessage ?: "")
            }
            view.onSessionExpired()
        }
    }

    fun reject(company: ParseObject) {
        val request = pendingRequests.remove(company.objectId) ?: return
        request.put("status", STATUS_REJECTED)
        request.saveInBackground()
    }

    /**
     * The user's next confirmed order. Home shows it only until two days after the service ends,
     * so orders of earlier days are not asked for. A user with a delivered wash is also asked to
     * review the app; Play decides whether the prompt shows.
     */
    fun loadUpcomingOrders() {
        val user = ParseUser.getCurrentUser() ?: return
        val from = Calendar.getInstance()
        from.time = DorvetiaUtils.getCurrentDate()
        from.add(Calendar.DAY_OF_YEAR, -2)
        from.set(Calendar.HOUR_OF_DAY, 0)
        from.set(Calendar.MINUTE, 0)
        from.set(Calendar.SECOND, 0)
        from.set(Calendar.MILLISECOND, 0)
        val query = ParseQuery.getQuery<ParseObject>("Order")
        query.whereEqualTo("userObj", user)
        query.whereEqualTo("status", "confirmed")
        query.whereGreaterThanOrEqualTo("dayDate", from.time)
        // The dialog and the order screen it opens show the company.
        query.include("companyObj")
        query.orderByAscending("dayDate")
        query.addAscendingOrder("serviceTime")
        query.limit = 1
        query.findInBackground(FindCallback<ParseObject> { orders: List<ParseObject>?, e: ParseException? ->
            if (e != null) {
                view.onMessage(e.localizedMessage ?: "")
                return@FindCallback
            }
            orders.orEmpty().forEach { view.onUpcomingOrder(it) }
        })
        val delivered = ParseQuery.getQuery<ParseObject>("Order")
        delivered.whereEqualTo("userObj", user)
        delivered.whereEqualTo("status", "delivered")
        delivered.countInBackground { count, e -> if (e == null && count > 0) view.showReviewPrompt() }
    }

    /**
     * Nothing is enforced while the config has no version list.
     */
    fun loadAppVersions() {
        if (ParseUser.getCurrentUser() == null) return
        DorvetiaUtils.fetchConfig(object : ConfigFetchCallback {
            override fun onConfigLoaded(config: ParseConfig) {
                val versions = config.getList<String>(VERSIONS_CONFIG_KEY) ?: return
                view.onVersionsLoaded(versions)
            }
        })
    }
}
