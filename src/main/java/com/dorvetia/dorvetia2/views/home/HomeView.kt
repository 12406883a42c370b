package com.dorvetia.dorvetia2.views.home

import com.parse.ParseObject

/**
 * Callbacks of OrderRequestHandler to the home screen. The version check is part of it, so the
 * handler reports to one view.
 */
interface HomeView : VersionCheckView {

    // A company asks the user to drive for it. The company is fetched, so its name can be shown.
    fun onCompanyRequestReceived(company: ParseObject)

    // The user's role changed (a request was accepted), so the app starts over from the splash.
    fun onSessionExpired()

    fun onMessage(msg: String)

    // An order of the user whose service is near; the home screen decides whether to show it.
    fun onUpcomingOrder(orderObject: ParseObject)

    fun showReviewPrompt()
}
