// Stand-in for com.google.firebase.dynamiclinks.DynamicLink (Firebase Dynamic Links, shut down by
// Google). The builder makes the long link locally, in the service's own format:
// <domainUriPrefix>/?link=<link>[&apn=<package>][&ibi=<bundle id>]; a "short" link is that long link.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DynamicLink(val uri: Uri) {

    class Builder {
        /** The deep link the app opens. */
        var link: Uri? = null
        /** For example "https://example.page.link". */
        var domainUriPrefix: String? = null
        /** A ready long link; when set, link and domainUriPrefix are not used. */
        var longLink: Uri? = null

        private var androidParameters: AndroidParameters? = null
        private var iosParameters: IosParameters? = null

        fun setAndroidParameters(parameters: AndroidParameters): Builder = apply { androidParameters = parameters }

        fun setIosParameters(parameters: IosParameters): Builder = apply { iosParameters = parameters }

        fun buildDynamicLink(): DynamicLink {
            longLink?.let { return DynamicLink(it) }
            val prefix = Uri.parse(requireNotNull(domainUriPrefix) { "domainUriPrefix is not set" })
            val target = requireNotNull(link) { "link is not set" }
            val builder = prefix.buildUpon()
            if (prefix.path.isNullOrEmpty()) builder.path("/")
            builder.appendQueryParameter("link", target.toString())
            androidParameters?.packageName?.let { builder.appendQueryParameter("apn", it) }
            iosParameters?.let { builder.appendQueryParameter("ibi", it.bundleId) }
            return DynamicLink(builder.build())
        }

        /** Without the shortening service the long link is the short one; the preview adds d=1. */
        fun buildShortDynamicLink(): Task<ShortDynamicLink> {
            val long = try {
                buildDynamicLink().uri
            } catch (e: IllegalArgumentException) {
                return Tasks.forException(e)
            }
            val preview = long.buildUpon().appendQueryParameter("d", "1").build()
            return Tasks.forResult(object : ShortDynamicLink {
                override val shortLink: Uri? = long
                override val previewLink: Uri? = preview
            })
        }
    }

    /** packageName null: the link names no Android app. */
    class AndroidParameters(val packageName: String?) {
        class Builder(private val packageName: String? = null) {
            fun build() = AndroidParameters(packageName)
        }
    }

    class IosParameters(val bundleId: String) {
        class Builder(private val bundleId: String) {
            fun build() = IosParameters(bundleId)
        }
    }
}
