/*
 * Runs a foreground service that records a driver's GPS trail for one order and mirrors it to a
 * Firestore "trip" document keyed by the order's objectId. onStartCommand, when given an "ORDER"
 * extra, resets the status and the point list, starts fused location updates and marks the order
 * as driving in Parse while notifying the customer. Each location callback is rebroadcast locally,
 * and every fifth one is appended to the trail and written to Firestore. A stop broadcast from the
 * notification or destruction of the service removes the updates, and onDestroy writes the trail
 * once more through saveTrip.
 */
package com.dorvetia.dorvetia2.driver.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.dorvetia.dorvetia2.DorvetiaApplication
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.parse.ParseObject
import com.parse.ParseUser
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class TrackService : Service() {
    /**
     * Set true by the stop broadcast or stopTracking; it gates the location callback and tells
     * onDestroy whether the receiver has already unregistered itself.
     */
    var stopped = false
    private var order: ParseObject? = null
    var fusedLocationClient: FusedLocationProviderClient? = null
        private set
    private var locationRequest: LocationRequest? = null
    /**
     * Cycles through 0..4, and only a value of 0 causes a point to be recorded and written.
     */
    private var batchCount = 0
    private val firestore: FirebaseFirestore = DorvetiaApplication.getFirestore()
    /**
     * The same list object is put into every trip map, so each write sends the whole trail
     * recorded so far for the current order.
     */
    private val locations: ArrayList<HashMap<String, Any?>> = ArrayList()
    /**
     * After removing updates it unregisters itself and calls stopSelf, which leads to onDestroy;
     * since stopped is already true there, the receiver is not unregistered a second time.
     */
    private val stopReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("TAG", "received stop broadcast")
            stopped = true
            if (fusedLocationClient != null) {
                fusedLocationClient!!.removeLocationUpdates(locationCallback)
            }

            // Stop the service when we receive the broadcast
            unregisterReceiver(this)
            stopSelf()
        }
    }


    private fun startForegroundNotification() {
        // Registered before the notification is built so that the notification's content intent, a
        // broadcast of the same stop action, reaches this receiver.
        registerReceiver(stopReceiver, IntentFilter(AppConfig.stopTrackingAction()))
        val clickIntent = Intent(AppConfig.stopTrackingAction())
        val clickPendingIntent = PendingIntent.getBroadcast(
            this,
            0,
            clickIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val builder: NotificationCompat.Builder
        // Notification channels exist only from Android O, so older versions use the builder
        // without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = AppConfig.notificationChannelId()
            val channel = NotificationChannel(
                channelId,
                "Background service is active",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.setDescription("Channel description")
            channel.enableLights(true)
            channel.setLightColor(Color.RED)
            // Values alternate between off and on durations in milliseconds: no delay, 1000 ms of
            // vibration, a 500 ms pause, then 1000 ms of vibration.
            channel.setVibrationPattern(longArrayOf(0, 1000, 500, 1000))
            channel.enableVibration(true)
            notificationManager.createNotificationChannel(channel)
            builder = NotificationCompat.Builder(this, channelId)
            builder
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Background Service Active")
                .setOngoing(true)
                .setContentIntent(clickPendingIntent)
                .setSmallIcon(R.drawable.push_icon)
        } else {
            builder = NotificationCompat.Builder(this)
            builder
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Background Service Active")
                .setOngoing(true)
                .setContentIntent(clickPendingIntent)
                .setSmallIcon(R.drawable.push_icon)
        }
        // Called from onCreate, so each service instance shows the notification with id 1 once.
        startForeground(1, builder.build())
    }

    override fun onCreate() {
        super.onCreate()
        startForegroundNotification()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The stop broadcast unregisters the receiver itself (and sets stopped); otherwise it is
        // released here.
        if (!stopped) unregisterReceiver(stopReceiver)
        stopTracking()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent without an order, such as the null intent a sticky restart delivers, leaves
        // tracking as it is.
        if (intent != null && intent.getParcelableExtra<ParseObject?>("ORDER") != null) {
            // Each new order resets the shared status and the recorded points, so nothing from a
            // previous trip is carried over.
            status = "driving"
            locations.clear()
            order = intent.getParcelableExtra<ParseObject?>("ORDER")
            startLocationUpdates()
            notifyTripStarted()
        }
        // After the system kills and recreates the service, onCreate shows the notification again,
        // but tracking resumes only when a new ORDER intent arrives.
        return START_STICKY
    }

    private fun saveTrip() {
        // With no recorded points nothing is written, and order is not touched.
        if (locations.size > 0) {
            // Appends the last point a second time before the final write, so a trail [A, B] is
            // stored as [A, B, B].
            locations.add(locations[locations.size - 1])
            val trip: HashMap<String, Any?> = HashMap()
            trip["location"] = locations
            trip["driverObj"] = order!!.getParseObject("driverObj")!!.objectId
            trip["userObj"] = order!!.getParseObject("userObj")!!.objectId
            trip["companyObj"] = order!!.getParseObject("companyObj")!!.objectId
            trip["orderObj"] = order!!.objectId!!
            trip["status"] = status
            // set() replaces the whole document with the same id on each write.
            firestore.collection("trip").document(order!!.objectId)
                .set(trip)
                .addOnCompleteListener(object : OnCompleteListener<Void?> {
                    override fun onComplete(task: Task<Void?>) {
                        Log.e("TAG", "Completed")
                    }
                })
                .addOnCanceledListener(object : OnCanceledListener {
                    override fun onCanceled() {
                        Log.e("TAG", "Cancelled")
                    }
                })
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        stopped = false
        // The request is built once per service instance and reused for later orders: 1 s
        // intervals, high accuracy and at least 10 m of movement between fixes.
        if (locationRequest == null) {
            locationRequest = LocationRequest()
            locationRequest!!.setInterval(1000)
            locationRequest!!.setFastestInterval(1000)
            locationRequest!!.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            locationRequest!!.setSmallestDisplacement(10f) // 10 meters as displacement
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Without fine location permission no updates are requested, and nothing else reports it.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Request location updates
            if (fusedLocationClient != null) {
                fusedLocationClient!!.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    null /* Looper */
                )
            }
        }
    }

    private fun stopTracking() {
        // The trail is saved before stopped is set and the updates are removed.
        saveTrip()
        stopped = true
        if (fusedLocationClient != null) {
            fusedLocationClient!!.removeLocationUpdates(locationCallback)
        }
        stopSelf()
    }

    /**
     * Location callback to receive location updates.
     */
    val locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            super.onLocationResult(locationResult)
            // Drops any result that is delivered after tracking was stopped.
            if (!stopped) {
                handleLocation(locationResult)
            }
        }
    }

    private fun handleLocation(locationResult: LocationResult?) {
        // Only every fifth update is written to Firestore
        if (batchCount == 0) {
            val latLng: HashMap<String, Any?> = HashMap()
            // A null result or a missing lastLocation throws here.
            latLng["latitude"] = locationResult?.lastLocation?.latitude!!
            latLng["longitude"] = locationResult?.lastLocation?.longitude!!
            latLng["bearing"] = locationResult!!.lastLocation.bearing
            latLng["timestamp"] = DorvetiaUtils.getCurrentDate()
            locations.add(latLng)
            val trip: HashMap<String, Any?> = HashMap()
            trip["location"] = locations
            trip["driverObj"] = order!!.getParseObject("driverObj")!!.objectId
            trip["userObj"] = order!!.getParseObject("userObj")!!.objectId
            trip["companyObj"] = order!!.getParseObject("companyObj")!!.objectId
            trip["orderObj"] = order!!.objectId!!
            trip["status"] = status
            firestore.collection("trip").document(order!!.objectId)
                .set(trip)
                .addOnCompleteListener(object : OnCompleteListener<Void?> {
                    override fun onComplete(task: Task<Void?>) {
                        Log.e("TAG", "Completed")
                    }
                })
                .addOnCanceledListener(object : OnCanceledListener {
                    override fun onCanceled() {
                        Log.e("TAG", "Cancelled")
                    }
                })
        }
        batchCount++
        if (batchCount == 5) {
            batchCount = 0
        }
        // Every fix, recorded or not, is sent to in-app listeners under the "LOCATION" extra.
        val intent = Intent("GPSLocationUpdates")
        intent.putExtra("LOCATION", locationResult?.lastLocation)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Returns null, so the service can be started but not bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun notifyTripStarted() {
        // Sets trackStatus and the start time on the order and saves it in the background before
        // the customer is notified.
        order?.put("trackStatus", "driving")
        order?.put("trackingStart", DorvetiaUtils.getCurrentDate())
        order?.saveInBackground()
        try {
            // For a company named X this gives "X staff is on the way", and the order note becomes
            // "Trip started: X staff is on the way"; a missing company or name falls back to
            // "Company".
            val orderMessage =
                (AppConfig.currentCompany()?.fetchIfNeeded<ParseObject>()
                    ?.getString("name") ?: "Company") + " staff is on the way"
            val user: ParseUser = order?.getParseUser("userObj")!!
            DorvetiaUtils.sendPush(user, orderMessage, null)
            val title = String.format(
                "Trip started: %s", orderMessage
            )
            DorvetiaUtils.addOrderNote(order!!, title)
        } catch (e: Exception) {
            // If fetching the company or adding the note throws, the customer gets a generic push
            // and no note is added.
            DorvetiaUtils.sendPush(
                order?.getParseUser("userObj")!!,
                "Company staff is on the way",
                null
            )
        }
    }

    companion object {
        /**
         * Held in the companion, so it is shared by all instances; onStartCommand resets it to
         * "driving", setStatus changes it, and each write stores its current value.
         */
        private var status = "driving"
        fun setStatus(status: String) {
            Companion.status = status
        }
    }
}
