/*
 * Shows a Google Map in a mode picked from intent extras: NAVIGATE marks a destination, TRACK
 * follows an order's reported positions, ORDER runs TrackService and follows broadcast GPS
 * positions until arrival is confirmed, and any other intent is a location picker that returns the
 * camera centre. onCreate reads AREA and ORDER, wires the views and may start tracking, while map
 * setup waits for onMapReady. Each position update moves a marker, requests directions to the
 * LAT/LONG extras and moves the camera. The picker draws the AREA polygon, reverse-geocodes each
 * idle camera position on a worker thread and checks the centre against the polygon.
 */
package com.dorvetia.dorvetia2.views.map

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.driver.service.TrackService
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DialogCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.utils.customviews.MarkerInfoWindowAdapter
import com.dorvetia.dorvetia2.views.address.addaddress.AddAddressActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.firebase.firestore.DocumentSnapshot
import com.google.gson.JsonElement
import com.parse.ParseObject
import org.json.JSONArray
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class MapActivity : AppCompatActivity(), OnMapReadyCallback, MapDataListener {

    /**
     * Null until onMapReady, so every use goes through ?. or !!; menu, result and broadcast
     * callbacks below may run before the map is ready.
     */
    private var map: GoogleMap? = null
    /**
     * AREA extra read in onCreate; its "polygon" array feeds drawPolygon.
     */
    private var area: ParseObject? = null
    /**
     * Filled by drawPolygon; when it stays empty there is no area limit, and the Done button
     * accepts any camera centre.
     */
    private val polygonPoints = arrayListOf<LatLng>()
    /**
     * The presenter is given this activity, the MapDataListener whose callbacks are implemented
     * below.
     */
    private val presenter: DirectionsPresenter = DirectionsPresenter(this)
    /**
     * Latest reverse-geocode worker, kept so that a newer camera position can interrupt it.
     */
    private var geocodeThread: Thread? = null
    /**
     * Set by setupViewsForMode in TRACK and ORDER modes; onMapReady in TRACK mode and markArrived
     * rely on it.
     */
    private var order: ParseObject? = null
    /**
     * Template for the destination marker, set in onMapReady only for NAVIGATE or ORDER-carrying
     * intents; onDistanceMatrixResult redraws the marker only while it is non-null.
     */
    private var markerOptions: MarkerOptions? = null
    /**
     * Position marker driven by onLocationUpdate.
     */
    private var locationMarker: Marker? = null
    /**
     * The destination marker now on the map; it is replaced, not updated, when an ETA arrives.
     */
    private var destinationMarker: Marker? = null
    /**
     * Position marker driven by the GPS broadcasts received in ORDER mode.
     */
    private var selectedMarker: Marker? = null
    /**
     * The map-type item that is currently checked, kept so that picking another type can uncheck
     * it.
     */
    private var mapTypeMenuItem: MenuItem? = null

    /**
     * Handles the "GPSLocationUpdates" broadcasts registered by startLocationTracking; only
     * intents carrying a Location under LOCATION are acted on.
     */
    private val locationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if(intent == null) return
            if(intent.hasExtra("LOCATION")){
                val latLong: Location = intent.getParcelableExtra("LOCATION")!!
                val imageBitmap = (ContextCompat.getDrawable(
                        this@MapActivity,
                        R.drawable.ic_ghaseelpin
                ) as BitmapDrawable).bitmap
                // Scales the pin to 100x140 px, the same size used for every marker icon in this
                // activity.
                val smallMarker = Bitmap.createScaledBitmap(imageBitmap, 100, 140, false)
                val myPos = LatLng(latLong.latitude, latLong.longitude)
                // The first position creates the marker; later positions slide it there over one
                // second.
                if(selectedMarker == null){
                    selectedMarker = map?.addMarker(MarkerOptions().position(myPos).icon(BitmapDescriptorFactory.fromBitmap(
                            smallMarker
                    )).anchor(0.5f, 0.5f))
                } else {
                    animateMarker(myPos, selectedMarker, latLong.bearing.toDouble(), 1000)
                }
                // 200 ms after animateMarker has started its pan, zooms to level 14 on the same
                // position.
                Handler().postDelayed({
                    map?.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                    myPos,
                                    14f
                            )
                    )
                }, 200)
                // The destination comes from the activity's intent, not from the broadcast
                presenter.requestDirections(myPos, LatLng(
                        this@MapActivity.intent.getStringExtra("LAT")!!.toDouble(), this@MapActivity.intent.getStringExtra(
                        "LONG"
                        )!!.toDouble()
                ), getString(R.string.google_api_key)
                )
            }
        }
    }

    /**
     * TRACK intents get no menu, NAVIGATE or DRIVER intents without TRACK get menu_navigate, and
     * every other intent gets menu_maps.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if(intent.hasExtra("NAVIGATE") || intent.hasExtra("TRACK") || intent.hasExtra("DRIVER")){
            if(!intent.hasExtra("TRACK")){
                menuInflater.inflate(R.menu.menu_navigate, menu)
            }
        } else {
            menuInflater.inflate(R.menu.menu_maps, menu)
        }
        // Treated as the initially checked map type; it is null when the inflated menu has no
        // action_normal item, and then the first type change unchecks nothing.
        mapTypeMenuItem = menu?.findItem(R.id.action_normal)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
        } else if (item != null && item.itemId == R.id.action_search) {
            // Set the fields to specify which types of place data to
            // return after the user has made a selection.
            try {
                // Only the ID, name and coordinates are requested, and onActivityResult uses just
                // the coordinates.
                val fields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG)

                // Start the autocomplete intent.
                val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                        .setCountry(AppConfig.countryCode().uppercase(Locale.getDefault()))
                        .build(this)
                // The chosen place comes back to onActivityResult under placesRequestCode.
                startActivityForResult(intent, AppConfig.placesRequestCode())
            } catch (e: Exception){

            }
        } else if(item?.itemId == R.id.action_navigate) {
            try{
                // Builds a google.navigation URI from the LAT/LONG string extras for the Google
                // Maps app; if that app is not installed, startActivity throws and the tap does
                // nothing.
                val gmmIntentUri = Uri.parse("google.navigation:q=" + intent.getStringExtra("LAT") + "," + intent.getStringExtra("LONG"))
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                startActivity(mapIntent)
            } catch (e: Exception){

            }
        } else if(item?.itemId == R.id.action_normal){
            // The map-type items act as a radio group: the picked item is checked, the previous
            // one is unchecked, and the picked item becomes the one to uncheck next time.
            item.isChecked = true
            map?.mapType = GoogleMap.MAP_TYPE_NORMAL
            mapTypeMenuItem?.isChecked = false
            mapTypeMenuItem = item
        } else if(item?.itemId == R.id.action_satellite){
            item.isChecked = true
            map?.mapType = GoogleMap.MAP_TYPE_SATELLITE
            mapTypeMenuItem?.isChecked = false
            mapTypeMenuItem = item
        } else if(item?.itemId == R.id.action_hybrid){
            item.isChecked = true
            map?.mapType = GoogleMap.MAP_TYPE_HYBRID
            mapTypeMenuItem?.isChecked = false
            mapTypeMenuItem = item
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // initCamera and startLocationTracking both ask with this request code, so a single grant
        // resumes both.
        if(requestCode == AppConfig.locationPermissionRequestCode()){
            if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED){
                initCamera()
                // In ORDER mode the tracking waited for this permission too.
                if(order != null && !intent.hasExtra("TRACK")) startLocationTracking()
            }
        }
    }

    /**
     * Reads the snapshot's "location" array of maps and uses only its last entry as the current
     * position; with three entries, that is the one at index 2.
     */
    override fun onLocationUpdate(ds: DocumentSnapshot) {

        val locations = ds.get("location") as ArrayList<HashMap<String, Any>>
        if(locations?.isNotEmpty() == true){
            val last = locations?.get(locations.size - 1)
            // Each entry must hold latitude and longitude as Doubles for these casts to succeed.
            val lat = last!!["latitude"] as Double
            val long = last!!["longitude"] as Double

            if(locationMarker == null){
                val imageBitmap = (ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_ghaseelpin
                ) as BitmapDrawable).bitmap
                val smallMarker = Bitmap.createScaledBitmap(imageBitmap, 100, 140, false)
                locationMarker = map?.addMarker(
                        MarkerOptions().position(LatLng(lat, long)).icon(BitmapDescriptorFactory.fromBitmap(
                                smallMarker
                        )).anchor(
                                0.5f, 0.5f
                        )
                )
            } else {
                // Later updates glide the marker over ten seconds rather than jumping.
                animateMarker(LatLng(lat, long), locationMarker, 0.0, 10000)
            }

            val from = LatLng(lat, long)
            val to = LatLng(intent.getStringExtra("LAT")!!.toDouble(), intent.getStringExtra("LONG")!!.toDouble())
            // On every update, directions are requested from the new position to the LAT/LONG
            // extras.
            presenter.requestDirections(from, to, getString(R.string.google_api_key))

            // The bounds hold both the destination and the current position, so both stay in view.
            val builder = LatLngBounds.Builder()
            builder.include(LatLng(intent.getStringExtra("LAT")!!.toDouble(), intent.getStringExtra("LONG")!!.toDouble()))
            builder.include(LatLng(lat, long))
            val bounds = builder.build()

            // For example, a screen 1080 px wide gives 216 px of padding.
            val padding = (DorvetiaUtils.getScreenWidth() * 0.20).toInt() // offset from edges of the map 20% of screen

            map?.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
        }

    }

    override fun onDistanceMatrixResult(jsonObject: JsonElement) {

        try{
            // Follows rows[0].elements[0].duration.text; if any part is missing, the call throws,
            // the error is only logged and the old marker stays.
            val duration = jsonObject.asJsonObject["rows"].asJsonArray[0].asJsonObject["elements"].asJsonArray[0].asJsonObject["duration"].asJsonObject["text"].asString

            // markerOptions acts as a flag: only NAVIGATE and ORDER-carrying intents set it in
            // onMapReady, so other modes never show an ETA marker.
            if(markerOptions != null){
                val imageBitmap = (ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_map_marker
                ) as BitmapDrawable).bitmap
                val smallMarker = Bitmap.createScaledBitmap(imageBitmap, 100, 140, false)
                // A duration text of "12 mins" gives the title "ETA 12 mins".
                markerOptions = MarkerOptions().position(LatLng(intent.getStringExtra("LAT")!!.toDouble(), intent.getStringExtra(
                        "LONG"
                )!!.toDouble())).icon(BitmapDescriptorFactory.fromBitmap(smallMarker)).title("ETA $duration")
                map?.setInfoWindowAdapter(MarkerInfoWindowAdapter(this))
                // The old marker is removed first so that only one destination marker stays on the
                // map.
                destinationMarker?.remove()
                destinationMarker = map?.addMarker(markerOptions!!)
                destinationMarker?.showInfoWindow()
            }

        } catch (e: Exception){
            e.printStackTrace()
        }

    }

    override fun onMessage(msg: String) {

    }

    override fun onMapReady(googleMap: GoogleMap) {

        map = googleMap

        // Runs before the mode branches so the camera is centred before any marker is added; it
        // may ask for location permission instead.
        initCamera()

        // NAVIGATE: draws the destination marker at once, titled with the formatted ADDRESS extra,
        // with its info window open.
        if(intent.hasExtra("NAVIGATE")){
            val imageBitmap = (ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_map_marker
            ) as BitmapDrawable).bitmap
            val smallMarker = Bitmap.createScaledBitmap(imageBitmap, 100, 140, false)
            val marker = MarkerOptions().position(LatLng(intent.getStringExtra("LAT")!!.toDouble(), intent.getStringExtra(
                    "LONG"
            )!!.toDouble())).icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                    .title(DorvetiaUtils.formatAddress(intent.getParcelableExtra("ADDRESS")!!, AppConfig.getLanguage()))
            markerOptions = marker
            map?.setInfoWindowAdapter(MarkerInfoWindowAdapter(this))
            destinationMarker = map?.addMarker(markerOptions!!)
            destinationMarker?.showInfoWindow()
        } else if(intent.hasExtra("ORDER")){
            val imageBitmap = (ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_map_marker
            ) as BitmapDrawable).bitmap
            val smallMarker = Bitmap.createScaledBitmap(imageBitmap, 100, 140, false)
            markerOptions = MarkerOptions().position(LatLng(intent.getStringExtra("LAT")!!.toDouble(), intent.getStringExtra(
                "LONG"
            )!!.toDouble())).icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
        }
        else {
            // Picker mode draws the allowed area and reverse-geocodes the centre each time the
            // camera stops moving.
            drawPolygon()

            map?.setOnCameraIdleListener {
                reverseGeocode(map!!.cameraPosition.target.latitude, map!!.cameraPosition.target.longitude)
            }
        }

        if(intent.hasExtra("TRACK")){
            // order was read from the ORDER extra in setupViewsForMode, which ran in onCreate
            // before this asynchronous callback.
            presenter.trackOrder(order!!)
            // A tap on the map brings the destination's info window back.
            googleMap.setOnMapClickListener {
                if(destinationMarker != null){
                    destinationMarker?.showInfoWindow()
                }
            }
        } else if(intent.hasExtra("ORDER")){
            // Turns off the my-location layer that initCamera has just enabled; selectedMarker
            // shows the position instead.
            map?.isMyLocationEnabled = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppConfig.placesRequestCode() && resultCode == Activity.RESULT_OK) {
            // Moves the camera to the chosen place at zoom 15; in picker mode the idle listener
            // then geocodes the new centre.
            val place = Autocomplete.getPlaceFromIntent(data!!)
            if (map != null) map?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            LatLng(place.latLng!!.latitude, place.latLng!!.longitude), 15f
                    )
            )
        } else if (requestCode == AppConfig.addAddressRequestCode() && resultCode == Activity.RESULT_OK) {
            // Passes AddAddressActivity's result extras straight back to this activity's caller
            // and closes the map as well.
            val intent = Intent()
            intent.putExtras(data?.extras!!)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Read before the map is requested, because drawPolygon uses it once the map is ready.
        area = intent.getParcelableExtra("AREA")
        // Only requests the map; onMapReady does the map-dependent setup once the map is
        // delivered.
        initMapFragment()
        setupViewsForMode()

    }

    override fun onDestroy() {
        // The receiver startLocationTracking registered in ORDER mode; in other modes this does
        // nothing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver)
        super.onDestroy()
    }

    private fun initMapFragment() {
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)
    }

    /**
     * The branches are checked in the order NAVIGATE, TRACK, ORDER, so an intent with both TRACK
     * and ORDER takes the TRACK branch and does not start tracking here.
     */
    private fun setupViewsForMode(){
        if(intent.hasExtra("NAVIGATE")){
            findViewById<DorvetiaTextView>(R.id.textViewTitle).text = "Google Map"
            findViewById<CardView>(R.id.cardViewMarkerDetails).visibility = View.GONE
            findViewById<DorvetiaButton>(R.id.buttonDone).visibility = View.GONE
            findViewById<LinearLayout>(R.id.marker).visibility = View.GONE
        } else if(intent.hasExtra("TRACK")){
            order = intent.getParcelableExtra("ORDER")
            findViewById<DorvetiaButton>(R.id.buttonDone).visibility = View.GONE
            findViewById<DorvetiaTextView>(R.id.textViewTitle).text = "Tracking"
            findViewById<CardView>(R.id.cardViewMarkerDetails).visibility = View.GONE
            findViewById<LinearLayout>(R.id.marker).visibility = View.GONE
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else if(intent.hasExtra("ORDER")){
            order = intent.getParcelableExtra("ORDER")
            findViewById<DorvetiaButton>(R.id.buttonDone).text = getString(R.string.open_google_maps)
            findViewById<DorvetiaTextView>(R.id.textViewTitle).text = "Google Map"
            findViewById<DorvetiaButton>(R.id.buttonDone).text = getString(R.string.arrived)
            findViewById<DorvetiaButton>(R.id.buttonDone).setBackgroundColor(ContextCompat.getColor(this, R.color.green))
            findViewById<CardView>(R.id.cardViewMarkerDetails).visibility = View.GONE
            findViewById<LinearLayout>(R.id.marker).visibility = View.GONE
            // Starts TrackService and the broadcast receiver, or first asks for permission;
            // onRequestPermissionsResult calls this again after a grant.
            startLocationTracking()
        }
        // The Done button follows the same extras: it confirms arrival for ORDER, opens
        // AddAddressActivity for ADD_ADDRESS, and otherwise returns the camera centre.
        findViewById<DorvetiaButton>(R.id.buttonDone).setOnClickListener {
            if(intent.hasExtra("ORDER")){
                DorvetiaUtils.showConfirmDialog(this, this.getString(R.string.are_you_sure), this.getString(R.string.that_means_you_delivered_the_service_to_the_client), this.getString(R.string.yes_im_sure), this.getString(R.string.cancel), object: DialogCallback {
                    override fun onConfirm() {
                        super.onConfirm()
                        // Saves the arrival and notifies the customer, then sets TrackService's
                        // status before the service is stopped and the screen closed.
                        markArrived()
                        val intent = Intent(this@MapActivity, TrackService::class.java)
                        TrackService.setStatus("arrived")
                        stopService(intent)
                        finish()
                    }

                    override fun onCancel() {
                        super.onCancel()
                    }

                })
            } else if(intent.hasExtra("ADD_ADDRESS")) {
                try {
                    if(polygonPoints.size != 0){
                        // polygonPoints is empty when no AREA polygon was given, and then any
                        // camera target is accepted. Otherwise a false result from PolyUtil.containsLocation
                        // keeps the screen open behind the area mismatch dialog.
                        if(!com.google.maps.android.PolyUtil.containsLocation(LatLng(map!!.cameraPosition.target.latitude, map!!.cameraPosition.target.longitude), polygonPoints, false)) {
                            showAreaMismatchDialog()
                            return@setOnClickListener
                        }
                    }
                    // Forwards all of this intent's extras and adds the camera centre as Double
                    // LAT/LONG extras, while the LAT/LONG extras this activity receives are read
                    // as strings.
                    val intent = Intent(this, AddAddressActivity::class.java)
                    intent.putExtras(getIntent().extras!!)
                    intent.putExtra("LAT", map!!.cameraPosition.target.latitude)
                    intent.putExtra("LONG", map!!.cameraPosition.target.longitude)
                    startActivityForResult(intent, AppConfig.addAddressRequestCode())
                } catch (e: Exception){
                    // If reading the camera throws, for example because the map is still null,
                    // AddAddressActivity is opened without coordinates.
                    val intent = Intent(this, AddAddressActivity::class.java)
                    intent.putExtras(getIntent().extras!!)
                    startActivityForResult(intent, AppConfig.addAddressRequestCode())
                }
            } else {
                try {
                    if(polygonPoints.size != 0){
                        if(!com.google.maps.android.PolyUtil.containsLocation(LatLng(map!!.cameraPosition.target.latitude, map!!.cameraPosition.target.longitude), polygonPoints, false)) {
                            showAreaMismatchDialog()
                            return@setOnClickListener
                        }
                    }
                    // Returns the camera centre to the caller as Double extras.
                    val intent = Intent()
                    intent.putExtra("LAT", map!!.cameraPosition.target.latitude)
                    intent.putExtra("LONG", map!!.cameraPosition.target.longitude)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } catch (e: Exception){
                    // Any failure, such as having no map yet, returns RESULT_CANCELED.
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            }
        }
    }

    private fun showAreaMismatchDialog() {
        // Passes no callback; the click handler returns right after, so the map stays open for
        // another try.
        DorvetiaUtils.showConfirmDialog(this, getString(R.string.area_mismatch), getString(R.string.please_select_a_location_within_the_selected_area), getString(R.string.close), "", null)
    }

    private fun startLocationTracking() {
        // Permission is requested only when both fine and coarse location are denied, so either
        // one granted is enough to start tracking.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), AppConfig.locationPermissionRequestCode()
            )
        } else {

            val intent = Intent(this, TrackService::class.java)
            intent.putExtra("ORDER", order)
            startService(intent)
            // The receiver listens for "GPSLocationUpdates" local broadcasts, which
            // locationReceiver expects to carry a LOCATION extra.
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(
                            locationReceiver,
                            IntentFilter("GPSLocationUpdates")
                    )

        }
    }

    private fun markArrived() {
        // saveInBackground returns at once, and the status and end time are saved asynchronously.
        order?.put("trackStatus","arrived")
        order?.put("trackingEnded", DorvetiaUtils.getCurrentDate())
        order?.saveInBackground()

        try{
            // fetchIfNeeded loads the company only if it has not been fetched yet, and its name
            // goes into the push text.
            val driverName = AppConfig.currentCompany()?.fetchIfNeeded<ParseObject>()?.getString("name")
            val message = "$driverName has arrived at the location"
            DorvetiaUtils.sendPush(order?.getParseUser("userObj")!!, message, null)
            DorvetiaUtils.addOrderNote(order!!, java.lang.String.format("Trip ended (arrived): %s", message))
        } catch (e: Exception){
            // If fetching the name, sending the push or adding the note throws, a generic push is
            // sent instead.
            DorvetiaUtils.sendPush(order?.getParseUser("userObj")!!, "Company is arrived at the location", null)
        }
    }

    /**
     * Centres the camera at zoom 15 on the LAT/LONG extras, or on the last known device location
     * when those extras are missing or not numbers; without permission, it asks for permission and
     * tries only the extras.
     */
    private fun initCamera() {
        val locationManager = this.getSystemService(LOCATION_SERVICE) as LocationManager
        val criteria = Criteria()
        // Unlike startLocationTracking, this asks for permission when either permission is
        // missing.
        if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
        ) {

            // Before API 23, permissions are granted at install time, so nothing is requested.
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                requestPermissions(
                        arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        ), AppConfig.locationPermissionRequestCode()
                )
            }
        } else {

            map?.isMyLocationEnabled = true
            // enabledOnly is false, so the chosen provider may be disabled; a null location skips
            // this block.
            val location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false))
            if (location != null) {
                // A missing or non-numeric LAT or LONG throws here, and the device's last location
                // is used instead.
                try{
                    val cameraPosition = CameraPosition.Builder()
                    cameraPosition.target(LatLng(intent.getStringExtra("LAT")!!.toDouble(), intent.getStringExtra(
                            "LONG"
                    )!!.toDouble()))
                    cameraPosition.zoom(15f)
                    map?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.build()))
                } catch (e: Exception){
                    val cameraPosition = CameraPosition.Builder()
                    cameraPosition.target(LatLng(location.latitude, location.longitude))
                    cameraPosition.zoom(15f)
                    map?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.build()))
                }

            }
        }

        // Runs in every case, so the extras win over the device location whenever they parse.
        try{
            val cameraPosition = CameraPosition.Builder()
            cameraPosition.target(LatLng(intent.getStringExtra("LAT")!!.toDouble(), intent.getStringExtra(
                    "LONG"
            )!!.toDouble()))
            cameraPosition.zoom(15f)
            map?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.build()))
        } catch (e: Exception){
            e.printStackTrace()
        }


    }

    /**
     * Slides the marker linearly from its current position to destination over duration ms while
     * the camera pans there; a null marker does nothing. At 500 ms of 1000, the interpolator is
     * given the fraction 0.5.
     */
    fun animateMarker(destination: LatLng, marker: Marker?,
                              bearing: Double, duration: Long
    ) {
        if (marker != null) {
            val startPosition = marker.position

            val latLngInterpolator = LatLngInterpolator()
            val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
            valueAnimator.duration =
                    duration
            valueAnimator.interpolator = LinearInterpolator()
            valueAnimator.addUpdateListener(MarkerAnimationListener(latLngInterpolator, startPosition, destination, marker))
            valueAnimator.start()

            // The camera pan starts together with the marker animation, not after it.
            map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(destination.latitude, destination.longitude)))

        }
    }

    fun getPresenter(): DirectionsPresenter {
        return presenter
    }

    fun getDestinationMarker(): Marker? {
        return destinationMarker
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes affect the Done button's area
     * check.
     */
    fun getPolygonPoints(): ArrayList<LatLng> {
        return polygonPoints
    }

    fun getSelectedMarker(): Marker? {
        return selectedMarker
    }

    fun setSelectedMarker(marker: Marker?){
        selectedMarker = marker
    }

    /**
     * Adds each point of the area's polygon array both to the drawn polygon and to polygonPoints,
     * which the Done button tests against.
     */
    private fun drawPolygon(){
        if(area?.getJSONArray("polygon") != null){
            val polygon = PolygonOptions()
            polygon.fillColor(ContextCompat.getColor(this, R.color.colorPrimary))
            polygon.strokeWidth(10f)
            // Points are stored as [longitude, latitude]
            for(i in 0 until area?.getJSONArray("polygon")!!.length()){
                val point = area?.getJSONArray("polygon")!!.get(i) as JSONArray
                val lat = point.get(1) as Double
                val long = point.get(0) as Double
                polygonPoints.add(LatLng(lat, long))
            }
            polygon.addAll(polygonPoints)
            map?.addPolygon(polygon)
        }
    }

    /**
     * Clears the card text and shows the spinner on the calling thread, then looks up the address
     * on a new thread and hands the result to an AddressHandler.
     */
    private fun reverseGeocode(lat: Double, long: Double) {
        try {
            // Created here on the main thread, so the no-argument Handler delivers to the main
            // looper and handleMessage may touch views.
            val addressHandler = AddressHandler()
            findViewById<DorvetiaTextView>(R.id.textViewMarkerDetails).text = ""
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            // Cancel a lookup still running for an earlier camera position
            if (geocodeThread != null && geocodeThread!!.isAlive) {
                geocodeThread!!.interrupt()
            }
            geocodeThread = Thread(Runnable {
                try {
                    // Asks for up to five matches but uses only the first; an empty list makes
                    // addresses[0] throw, and the catch then sends a blank message.
                    val addresses: List<Address> = Geocoder(this, Locale.getDefault()).getFromLocation(
                            lat,
                            long,
                            5
                    )
                    // Joins the parts that are present, giving for example "12, Main Street,
                    // Downtown"; with only the street, the result is "Main Street, " with its
                    // trailing separator.
                    var geoAddress = ""
                    if (addresses[0].subThoroughfare != null && !TextUtils.isEmpty(addresses[0].subThoroughfare)) {
                        geoAddress = addresses[0].subThoroughfare + ", "
                    }

                    if (addresses[0].thoroughfare != null && !TextUtils.isEmpty(addresses[0].thoroughfare)) {
                        geoAddress = geoAddress + addresses[0].thoroughfare + ", "
                    }

                    if (addresses[0].subLocality != null && !TextUtils.isEmpty(addresses[0].subLocality)) {
                        geoAddress = geoAddress + addresses[0].subLocality
                    }

                    val msg = Message.obtain()
                    msg.target = addressHandler
                    // what = 1 marks a found address.
                    msg.what = 1
                    val bundle = Bundle()
                    bundle.putString("address", geoAddress)
                    msg.setData(bundle)
                    msg.sendToTarget()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any message hides the spinner; the address stays blank.
                    Message.obtain(addressHandler).sendToTarget()
                }
            })
            geocodeThread?.start()
        } catch (e: Exception){
            e.printStackTrace()
        }

    }

    /**
     * Runs on the looper of the thread that created it; every message hides the spinner, but only
     * what == 1 fills in and shows the address card.
     */
    inner class AddressHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                val bundle = msg.data
                val address = bundle?.getString("address")
                findViewById<DorvetiaTextView>(R.id.textViewMarkerDetails).text = address
                findViewById<CardView>(R.id.cardViewMarkerDetails).visibility = View.VISIBLE
            }
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

}
