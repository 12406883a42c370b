/*
 * Lets the user create or edit one address record, stored as a Parse object, for a chosen area,
 * and returns the saved record to the screen that opened it. onCreate reads the TYPE, AREA,
 * ADDRESS and LAT/LONG extras, wires the two buttons, fills the form from an existing record, and
 * then shows or hides fields by country code and address type. The map button starts MapActivity
 * for a result, and onActivityResult stores the coordinates it returns. Save reads the fields for
 * the current type and hands them to the presenter, which reports back through onAddressSaved,
 * showError or showErrorRes. Coordinates, type, area, record and the shared click timestamp all
 * live in the activity's fields.
 */
package com.dorvetia.dorvetia2.views.address.addaddress

import android.app.Activity
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.dorvetia.dorvetia2.views.checkout.CheckoutActivity
import com.dorvetia.dorvetia2.views.map.MapActivity
import com.google.android.material.textfield.TextInputLayout
import com.parse.ParseObject
import java.util.HashMap
import java.util.Locale

/**
 * Acts as the AddAddressView for its presenter, so the save results arrive in the override methods
 * below.
 */
class AddAddressActivity : BaseActivity(), AddAddressView {

    /**
     * A value of 0.0 means no location has been chosen yet; the map button treats the pair as set
     * only when both are non-zero. They are filled from the edited record, the LAT/LONG extras or
     * the map result, and whichever runs last wins.
     */
    var latitude = 0.0
        private set
    var longitude = 0.0
        private set

    /**
     * Defaults to the house type until a TYPE extra replaces it; it selects which fields are
     * shown, which branch of loadAddressIntoViews runs and which presenter save method is called.
     */
    var type: String = AppConfig.houseType()
        private set
    /**
     * Localized name of the type, looked up by using the type string as a string resource name; it
     * is only used in the title.
     */
    private var typeLabel = AppConfig.houseType()
    var address: ParseObject? = null
        private set
    /**
     * Starts as the globally selected area, may be replaced by the AREA extra and then by the
     * edited record's areaObj. Save does nothing while this is null.
     */
    var area: ParseObject? = AppConfig.selectedArea()
        private set
    /**
     * Shared by both buttons, so a tap on either one within 1000 ms of the last tap on either is
     * ignored. It is updated on every tap, ignored ones included: taps at 0, 800 and 1500 ms act
     * only on the first, since 800 and 700 ms gaps are both under the limit.
     */
    private var lastClickTime: Long = 0

    /**
     * Created lazily on the first findViewCached call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Built with this activity as its view, so its results come back through the callbacks in this
     * class.
     */
    val presenter = AddAddressPresenter(this)

    /**
     * Copies the edited record into the form and takes its area and coordinates; onCreate calls it
     * only after address is set. The record's coordinates replace the current ones only when it
     * has a location.
     */
    private fun loadAddressIntoViews() {

        area = address?.getParseObject("areaObj")
        val location = address?.getParseGeoPoint("location")
        if (location != null) {
            latitude = location.latitude
            longitude = location.longitude
        }

        // The record's keys are read as they stand, so the jadda value comes from the "jadda" key.
        findViewCached<EditText>(R.id.editTextBlock).setText(address?.getString("block"))
        findViewCached<EditText>(R.id.editTextStreet).setText(address?.getString("street"))
        findViewCached<EditText>(R.id.editTextJedda).setText(address?.getString("jadda"))
        findViewCached<EditText>(R.id.editTextExtraDirections).setText(address?.getString("extraDirections"))
        findViewCached<EditText>(R.id.editTextAddressName).setText(address?.getString("addressName"))

        // Any type other than house or apartment falls into the last branch. updateFieldVisibility
        // runs after this in onCreate and sets these layouts and hints again.
        if (type == AppConfig.houseType()) {
            findViewCached<EditText>(R.id.editTextHouseNumber).setText(address?.getString("houseNumber"))

            val textInputLayout = findViewCached<TextInputLayout>(R.id.layoutHouseNumber)
            textInputLayout.visibility = View.VISIBLE

            val tiLayoutName = findViewCached<TextInputLayout>(R.id.layoutAddressName)
            tiLayoutName.hint = getString(R.string.address_name_ex_my_house_etc)
        } else if (type == AppConfig.apartmentType()) {
            findViewCached<EditText>(R.id.editTextBuildingNumber).setText(address?.getString("buildingNumber"))
            findViewCached<EditText>(R.id.editTextFloorNumber).setText(address?.getString("floorNumber"))
            findViewCached<EditText>(R.id.editTextApartmentNumber).setText(address?.getString("apartmentNumber"))

            var textInputLayout = findViewCached<TextInputLayout>(R.id.layoutHouseNumber)
            textInputLayout.visibility = View.GONE
            textInputLayout = findViewCached<TextInputLayout>(R.id.layoutBuildingNumber)
            textInputLayout.visibility = View.VISIBLE
            textInputLayout = findViewCached<TextInputLayout>(R.id.layoutFloorNumber)
            textInputLayout.visibility = View.VISIBLE
            textInputLayout = findViewCached<TextInputLayout>(R.id.layoutApartmentNumber)
            textInputLayout.visibility = View.VISIBLE

            val tiLayoutName = findViewCached<TextInputLayout>(R.id.layoutAddressName)
            tiLayoutName.hint = getString(R.string.address_name_ex_my_apartment_etc)
        } else {
            findViewCached<EditText>(R.id.editTextBuildingNumber).setText(address?.getString("buildingNumber"))
            findViewCached<EditText>(R.id.editTextFloorNumber).setText(address?.getString("floorNumber"))
            // In this branch the company field is filled from the record's "apartmentNumber" key.
            findViewCached<EditText>(R.id.editTextCompany).setText(address?.getString("apartmentNumber"))

            var textInputLayout = findViewCached<TextInputLayout>(R.id.layoutHouseNumber)
            textInputLayout.visibility = View.GONE
            textInputLayout = findViewCached<TextInputLayout>(R.id.layoutBuildingNumber)
            textInputLayout.visibility = View.VISIBLE
            textInputLayout = findViewCached<TextInputLayout>(R.id.layoutFloorNumber)
            textInputLayout.visibility = View.VISIBLE
            textInputLayout = findViewCached<TextInputLayout>(R.id.layoutCompany)
            textInputLayout.visibility = View.VISIBLE

            val tiLayoutName = findViewCached<TextInputLayout>(R.id.layoutAddressName)
            tiLayoutName.hint = getString(R.string.address_name_ex_my_office_etc)
        }
    }

    /**
     * Called by the presenter once the record is saved. The new address and area are stored in
     * AppConfig before the screen closes, and the record goes back to the caller under "ADDRESS"
     * with RESULT_OK.
     */
    override fun onAddressSaved(address: ParseObject) {

        val currentArea = AppConfig.selectedArea()
        // Moving an address to another area than the one currently selected empties the cart and
        // offer lists. The first area chosen (none selected yet) keeps them.
        if (currentArea != null && currentArea.objectId != this.area?.objectId) {
            CheckoutActivity.cartList.clear()
            CheckoutActivity.offerList.clear()
        }

        dismissProgressDialog()
        AppConfig.setSelectedAddress(address)
        AppConfig.setSelectedArea(area)
        val returnIntent = Intent()
        returnIntent.putExtra("ADDRESS", address)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * Hides the progress dialog first so the message is not left behind it.
     */
    override fun showError(errorMsg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showMessage(errorMsg, this)
    }

    /**
     * Resolves the resource to text and shows it; the progress dialog is left as it is.
     */
    override fun showErrorRes(errorRes: Int) {
        val errorMsg = getString(errorRes)
        DorvetiaUtils.showMessage(errorMsg, this)
    }

    /**
     * Acts only when the screen was opened with an existing record; on a new address it does
     * nothing.
     */
    override fun onDelete() {

        if (intent.hasExtra("ADDRESS")) {
            showProgressDialog()
            // Deletion only flags the record and saves it in the background. The object itself is
            // kept, and the screen closes once it is saved.
            address?.put("isDeleted", true)
            address?.saveInBackground { e ->
                if (e == null) {
                    dismissProgressDialog()
                    finish()
                } else {
                    // On failure the screen stays open and showError hides the dialog.
                    showError(e.message.orEmpty())
                }
            }
        }
    }

    /**
     * Handles only a successful map result. The button is relabeled and recolored to show a
     * location was picked, and the coordinates are read as doubles with 0.0 for a missing extra,
     * which the map button then reads as no location.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppConfig.mapRequestCode() && resultCode == Activity.RESULT_OK) {
            (findViewCached<View>(R.id.buttonLocationOnMap) as Button).text = getString(R.string.located)
            findViewCached<DorvetiaButton>(R.id.buttonLocationOnMap).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            // A RESULT_OK from the map is expected to carry an intent; a null one throws here.
            latitude = data!!.getDoubleExtra("LAT", 0.0)
            longitude = data.getDoubleExtra("LONG", 0.0)
        }
    }

    /**
     * Reverse-geocodes the current coordinates in the device locale and asks for at most one
     * match. Its street goes into the street field and its sub-thoroughfare into the house number
     * field.
     */
    private fun fillAddressFromLocation() {
        try {
            val geocoder = Geocoder(this, Locale.getDefault())

            val addresses = geocoder.getFromLocation(latitude, longitude, 1)
            findViewCached<EditText>(R.id.editTextStreet).setText(addresses[0].thoroughfare)
            findViewCached<EditText>(R.id.editTextHouseNumber).setText(addresses[0].subThoroughfare)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    private fun setupListeners() {
        // This title is temporary; onCreate overwrites it afterwards with the type label and area
        // name.
        findViewCached<TextView>(R.id.textViewTitle).text = getString(R.string.add_address_1)

        findViewCached<DorvetiaButton>(R.id.buttonLocationOnMap).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                val mapIntnet = Intent(this, MapActivity::class.java)
                mapIntnet.putExtra("AREA", area)
                // Start point for the map in order of preference: the current coordinates when
                // both are non-zero, then the edited record's location, then the area's location.
                // With latitude 29.3 and longitude 0.0 the first case fails and the next one is
                // tried. They are sent as strings, and when the area or its location is missing
                // the value is the text "null".
                if (latitude != 0.0 && longitude != 0.0) {
                    mapIntnet.putExtra("LAT", latitude.toString())
                    mapIntnet.putExtra("LONG", longitude.toString())
                } else if (address != null && address?.getParseGeoPoint("location") != null) {
                    mapIntnet.putExtra("LAT", address?.getParseGeoPoint("location")!!.latitude.toString())
                    mapIntnet.putExtra("LONG", address?.getParseGeoPoint("location")!!.longitude.toString())
                } else {
                    mapIntnet.putExtra("LAT", area?.getParseGeoPoint("location")?.latitude.toString())
                    mapIntnet.putExtra("LONG", area?.getParseGeoPoint("location")?.longitude.toString())
                }
                startActivityForResult(mapIntnet, AppConfig.mapRequestCode())
            }
            // Recorded even when the tap was ignored, which extends the waiting window.
            lastClickTime = SystemClock.elapsedRealtime()
        }

        findViewCached<DorvetiaButton>(R.id.buttonSave).setOnClickListener {

            // A type matching none of the three branches saves nothing. The existing record, or
            // null for a new one, is passed through so the presenter works on that object.
            if (area != null && SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                when (type) {
                    AppConfig.houseType() -> {
                        val block = findViewCached<DorvetiaEditText>(R.id.editTextBlock).text.toString()
                        val street = findViewCached<DorvetiaEditText>(R.id.editTextStreet).text.toString()
                        val jadda = findViewCached<DorvetiaEditText>(R.id.editTextJedda).text.toString()
                        val houseNumber = findViewCached<DorvetiaEditText>(R.id.editTextHouseNumber).text.toString()
                        val extraDirections = findViewCached<DorvetiaEditText>(R.id.editTextExtraDirections).text.toString()
                        val addressName = findViewCached<DorvetiaEditText>(R.id.editTextAddressName).text.toString()

                        // area was checked for null in the condition above; the property cannot be
                        // smart-cast, so it is asserted here.
                        presenter.saveHouseAddress(block, street, jadda, houseNumber, extraDirections, addressName, latitude, longitude, address, area!!)
                    }
                    AppConfig.apartmentType() -> {
                        val block = findViewCached<DorvetiaEditText>(R.id.editTextBlock).text.toString()
                        val street = findViewCached<DorvetiaEditText>(R.id.editTextStreet).text.toString()
                        val jadda = findViewCached<DorvetiaEditText>(R.id.editTextJedda).text.toString()
                        val buildingNumber = findViewCached<DorvetiaEditText>(R.id.editTextBuildingNumber).text.toString()
                        val floorNumber = findViewCached<DorvetiaEditText>(R.id.editTextFloorNumber).text.toString()
                        val apartmentNumber = findViewCached<DorvetiaEditText>(R.id.editTextApartmentNumber).text.toString()
                        val extraDirections = findViewCached<DorvetiaEditText>(R.id.editTextExtraDirections).text.toString()
                        val addressName = findViewCached<DorvetiaEditText>(R.id.editTextAddressName).text.toString()

                        presenter.saveApartmentAddress(block, street, jadda, buildingNumber, floorNumber, apartmentNumber, extraDirections, addressName, latitude, longitude, address, area!!)
                    }

                    AppConfig.officeType() -> {
                        val block = findViewCached<DorvetiaEditText>(R.id.editTextBlock).text.toString()
                        val street = findViewCached<DorvetiaEditText>(R.id.editTextStreet).text.toString()
                        val jadda = findViewCached<DorvetiaEditText>(R.id.editTextJedda).text.toString()
                        val buildingNumber = findViewCached<DorvetiaEditText>(R.id.editTextBuildingNumber).text.toString()
                        val floorNumber = findViewCached<DorvetiaEditText>(R.id.editTextFloorNumber).text.toString()
                        // For offices the company field supplies the office number.
                        val officeNumber = findViewCached<DorvetiaEditText>(R.id.editTextCompany).text.toString()
                        val extraDirections = findViewCached<DorvetiaEditText>(R.id.editTextExtraDirections).text.toString()
                        val addressName = findViewCached<DorvetiaEditText>(R.id.editTextAddressName).text.toString()

                        presenter.saveOfficeAddress(block, street, jadda, buildingNumber, floorNumber, officeNumber, extraDirections, addressName, latitude, longitude, address, area!!)
                    }
                }
            }
            lastClickTime = SystemClock.elapsedRealtime()
        }
    }

    /**
     * First shows or hides the block and jadda layouts by country, changing their hints for some
     * countries; a country code matching none of these branches leaves them as the layout
     * declares. Then it sets the type-specific layouts and the address name hint.
     */
    private fun updateFieldVisibility(type: String) {

        if (AppConfig.countryCode() == AppConfig.CountryCodes.kuwait()) {
            findViewCached<TextInputLayout>(R.id.layoutBlock).visibility = View.VISIBLE
            findViewCached<TextInputLayout>(R.id.layoutJadda).visibility = View.VISIBLE
        } else if (AppConfig.countryCode() == AppConfig.CountryCodes.saudiArabia()) {
            findViewCached<TextInputLayout>(R.id.layoutBlock).visibility = View.VISIBLE
            findViewCached<TextInputLayout>(R.id.layoutJadda).visibility = View.VISIBLE

            findViewCached<TextInputLayout>(R.id.layoutBlock).hint = getString(R.string.neighborhood)
            findViewCached<TextInputLayout>(R.id.layoutJadda).hint = getString(R.string.line_pathway_optional)
        } else if (AppConfig.countryCode() == AppConfig.CountryCodes.qatar()) {
            findViewCached<TextInputLayout>(R.id.layoutBlock).visibility = View.GONE
            findViewCached<TextInputLayout>(R.id.layoutJadda).visibility = View.GONE
        } else if (AppConfig.countryCode() == AppConfig.CountryCodes.jordan()) {
            findViewCached<TextInputLayout>(R.id.layoutBlock).visibility = View.GONE
            findViewCached<TextInputLayout>(R.id.layoutJadda).visibility = View.GONE
        } else if (AppConfig.countryCode() == AppConfig.CountryCodes.oman()) {
            findViewCached<TextInputLayout>(R.id.layoutBlock).visibility = View.VISIBLE
            findViewCached<TextInputLayout>(R.id.layoutJadda).visibility = View.VISIBLE
            findViewCached<TextInputLayout>(R.id.layoutJadda).hint = getString(R.string.way)
        } else if (AppConfig.countryCode() == AppConfig.CountryCodes.uae()) {
            findViewCached<TextInputLayout>(R.id.layoutBlock).visibility = View.GONE
            findViewCached<TextInputLayout>(R.id.layoutJadda).visibility = View.GONE
        } else if (AppConfig.countryCode() == AppConfig.CountryCodes.bahrain()) {
            findViewCached<TextInputLayout>(R.id.layoutBlock).visibility = View.VISIBLE
            findViewCached<TextInputLayout>(R.id.layoutJadda).visibility = View.GONE
        }

        // Each type branch sets every type-specific layout it touches, so switching types leaves
        // no field from the previous type visible.
        if (type == AppConfig.houseType()) {
            findViewCached<TextInputLayout>(R.id.layoutHouseNumber).visibility = View.VISIBLE
            findViewCached<TextInputLayout>(R.id.layoutBuildingNumber).visibility = View.GONE
            findViewCached<TextInputLayout>(R.id.layoutFloorNumber).visibility = View.GONE
            findViewCached<TextInputLayout>(R.id.layoutApartmentNumber).visibility = View.GONE

            findViewCached<TextInputLayout>(R.id.layoutBuildingNumber).visibility = View.GONE
            findViewCached<TextInputLayout>(R.id.layoutFloorNumber).visibility = View.GONE
            findViewCached<TextInputLayout>(R.id.layoutCompany).visibility = View.GONE

            val tiLayoutName = findViewCached<TextInputLayout>(R.id.layoutAddressName)
            tiLayoutName.hint = getString(R.string.address_name_ex_my_house_etc)
        } else if (type == AppConfig.apartmentType()) {

            findViewCached<TextInputLayout>(R.id.layoutBuildingNumber).visibility = View.VISIBLE
            findViewCached<TextInputLayout>(R.id.layoutFloorNumber).visibility = View.VISIBLE
            findViewCached<TextInputLayout>(R.id.layoutApartmentNumber).visibility = View.VISIBLE

            findViewCached<TextInputLayout>(R.id.layoutHouseNumber).visibility = View.GONE
            findViewCached<TextInputLayout>(R.id.layoutCompany).visibility = View.GONE

            val tiLayoutName = findViewCached<TextInputLayout>(R.id.layoutAddressName)
            tiLayoutName.hint = getString(R.string.address_name_ex_my_apartment_etc)
        } else if (type == AppConfig.officeType()) {

            findViewCached<TextInputLayout>(R.id.layoutBuildingNumber).visibility = View.VISIBLE
            findViewCached<TextInputLayout>(R.id.layoutFloorNumber).visibility = View.VISIBLE
            findViewCached<TextInputLayout>(R.id.layoutCompany).visibility = View.VISIBLE

            findViewCached<TextInputLayout>(R.id.layoutApartmentNumber).visibility = View.GONE
            findViewCached<TextInputLayout>(R.id.layoutHouseNumber).visibility = View.GONE

            val tiLayoutName = findViewCached<TextInputLayout>(R.id.layoutAddressName)
            tiLayoutName.hint = getString(R.string.address_name_ex_my_office_etc)
        }
    }

    /**
     * The order matters: the type and area must be known before the title and visibility are set,
     * and the record must be loaded before the title so that its area name is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_address)

        setSupportActionBar(findViewCached<Toolbar>(R.id.toolbar))

        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        if (intent.hasExtra("TYPE")) {
            // A TYPE extra that is not a string makes this assertion throw.
            type = intent.getStringExtra("TYPE")!!
            typeLabel = getString(DorvetiaUtils.getResourceId(this, type, "string", this.packageName))
        }

        if (intent.hasExtra("AREA")) {
            // May still be replaced by the record's area in loadAddressIntoViews.
            area = intent.getParcelableExtra("AREA")
        }

        setupListeners()

        if (intent.hasExtra("ADDRESS")) {
            address = intent.getParcelableExtra("ADDRESS")

            // Also overwrites area and the coordinates from the record.
            loadAddressIntoViews()
        }

        // Only "en" uses the English area name; every other language uses the Arabic one.
        if (AppConfig.getLanguage() == "en") {
            findViewCached<TextView>(R.id.textViewTitle).text = "(" + typeLabel + ") " + area?.getString("areaNameEn")
        } else {
            findViewCached<TextView>(R.id.textViewTitle).text = "(" + typeLabel + ") " + area?.getString("areaNameAr")
        }

        // Runs after loadAddressIntoViews, so its visibility and hint settings are the ones that
        // stay.
        updateFieldVisibility(type)

        // These extras are read as doubles and override the record's coordinates; the geocoder
        // then replaces the street and house number loaded from the record.
        if (intent.hasExtra("LAT") && intent.hasExtra("LONG")) {
            latitude = intent.getDoubleExtra("LAT", 0.0)
            longitude = intent.getDoubleExtra("LONG", 0.0)

            fillAddressFromLocation()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button; the superclass result is still
            // returned.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    // Looks up a view by id once and keeps it for later calls.
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewCached(resId: Int): T {
        // The cache is keyed by resource id and reused for the activity's life.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![resId]
        // A lookup that finds nothing stores null, so the next call for that id searches again.
        if (view == null) {
            view = findViewById<View>(resId)
            viewCache!![resId] = view
        }
        // The cast is unchecked, so asking for the wrong view type fails only where the result is
        // used as that type.
        return view as T
    }

}
