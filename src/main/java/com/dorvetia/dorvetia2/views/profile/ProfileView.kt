/*
 * Callbacks through which the profile screen receives the loaded user, errors, progress state and
 * navigation back.
 */
package com.dorvetia.dorvetia2.views.profile

import com.parse.ParseObject

/**
 * Results of ProfilePresenter.
 */
interface ProfileView {

    fun populateProfile(user: ParseObject)

    fun showError(msg: String)

    fun showErrorResId(resId: Int)

    fun hideProgress()

    fun goBack()
}
