package com.dorvetia.dorvetia2

import android.app.Application
import com.google.firebase.firestore.FirebaseFirestore
import com.parse.Parse

/**
 * Application class: keeps the global instance used where no activity is at hand and connects
 * Parse to the server named in res/values/settings.xml.
 */
class DorvetiaApplication : Application() {

    companion object {
        lateinit var instance: DorvetiaApplication

        /** The document store the driver's live location is written to (TrackService). */
        fun getFirestore(): FirebaseFirestore = FirebaseFirestore.getInstance()
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Parse.initialize(
            Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build()
        )
    }
}
