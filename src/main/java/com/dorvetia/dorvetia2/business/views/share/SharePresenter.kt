package com.dorvetia.dorvetia2.business.views.share

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

/**
 * The promotional posts Dorvetia prepares for businesses to share: Parse "ShareContent" objects
 * with an image, a caption (the text sent with the image) and a note (shown under it).
 */
class SharePresenter(private val view: ShareView) {

    fun loadShareList() {
        val query = ParseQuery.getQuery<ParseObject>("ShareContent")
        query.orderByDescending("createdAt")
        query.findInBackground(FindCallback<ParseObject> { objects: List<ParseObject>?, e: ParseException? ->
            if (e == null) {
                view.showShareList(ArrayList(objects.orEmpty()))
            } else {
                view.showError(e.localizedMessage ?: "")
            }
        })
    }

    // Counts the post's shares in shareCount.
    fun onItemShared(item: ParseObject) {
        item.increment("shareCount")
        item.saveInBackground()
    }
}
