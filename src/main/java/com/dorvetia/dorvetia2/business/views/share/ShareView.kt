package com.dorvetia.dorvetia2.business.views.share

import com.parse.ParseObject

interface ShareView {

    // Always an ArrayList; empty when there is nothing to share.
    fun showShareList(shareList: List<ParseObject>)

    fun showError(msg: String)
}
