package com.dorvetia.dorvetia2.views.map

import android.os.Handler
import android.os.Looper
import com.dorvetia.dorvetia2.DorvetiaApplication
import com.dorvetia.dorvetia2.R
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.JsonParser
import com.parse.ParseObject
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale

/**
 * Travel time from the Distance Matrix service (its address is the distance_matrix_url setting) and
 * the driver's live position from the order's trip document, which TrackService writes.
 */
class DirectionsPresenter(private val listener: MapDataListener) {

    companion object {
        // TrackService writes one document per order, named by the order's objectId.
        private const val TRIP_COLLECTION = "trip"
    }

    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var tripRegistration: ListenerRegistration? = null

    /**
     * The answer arrives on the main thread; a failed request is reported through onMessage.
     */
    fun requestDirections(from: LatLng, to: LatLng, apiKey: String) {
        val url = HttpUrl.parse(DorvetiaApplication.instance.getString(R.string.distance_matrix_url))!!.newBuilder()
            .addQueryParameter("origins", point(from))
            .addQueryParameter("destinations", point(to))
            .addQueryParameter("key", apiKey)
            .build()
        Thread {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val json = JsonParser.parseString(response.body()?.string().orEmpty())
                    mainHandler.post { listener.onDistanceMatrixResult(json) }
                }
            } catch (e: Exception) {
                mainHandler.post { listener.onMessage(e.message.orEmpty()) }
            }
        }.start()
    }

    /**
     * Reports the trip document on every change, once it holds a location list.
     */
    fun trackOrder(order: ParseObject) {
        tripRegistration?.remove()
        tripRegistration = DorvetiaApplication.getFirestore().collection(TRIP_COLLECTION)
            .document(order.objectId)
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    listener.onMessage(e.message.orEmpty())
                } else if (snapshot != null && snapshot.exists() && snapshot.get("location") != null) {
                    listener.onLocationUpdate(snapshot)
                }
            }
    }

    private fun point(latLng: LatLng): String =
        String.format(Locale.ENGLISH, "%f,%f", latLng.latitude, latLng.longitude)
}
