package com.dorvetia.dorvetia2.utils

import com.dorvetia.dorvetia2.DorvetiaApplication
import com.dorvetia.dorvetia2.R
import com.parse.ParseObject
import com.parse.ParseUser
import java.util.Locale

/**
 * One holder for the app's state and fixed values.
 *
 * Persistent values (language, country, payment gateway) are read from the shared preferences
 * file through the application context, so they work before any activity exists (BaseActivity
 * reads the language in attachBaseContext). The selected area, address, vehicle and company are
 * kept in memory for the running app and are shared by every screen.
 */
object AppConfig {

    // Preference keys: one string per stored value.
    private const val KEY_LANGUAGE = "language"
    private const val KEY_COUNTRY_CODE = "countryCode"
    private const val KEY_COUNTRY_ID = "countryId"
    private const val KEY_COUNTRY_NAME = "countryName"
    private const val KEY_LOGIN_TYPE = "loginType"
    private const val KEY_LOGIN_EMAIL = "loginEmail"
    private const val KEY_COMPANY_STATUS = "companyStatus"
    private const val KEY_PAYMENT_GATEWAY = "paymentGateway"
    private const val KEY_LOGGED_IN = "loggedIn"
    private const val KEY_SELECTED_AREA = "selectedArea"
    private const val KEY_SELECTED_ADDRESS = "selectedAddress"
    private const val KEY_REPORT_START = "salesReportStart"
    private const val KEY_REPORT_END = "salesReportEnd"

    private const val DEFAULT_LANGUAGE = "en"

    // Login types stored under the login-type key.
    private const val LOGIN_EMAIL = "email"
    private const val LOGIN_FACEBOOK = "facebook"
    private const val LOGIN_GOOGLE = "google"
    private const val LOGIN_TWITTER = "twitter"

    // Address types. Each is also the name of the string resource that labels it.
    private const val ADDRESS_HOUSE = "house"
    private const val ADDRESS_APARTMENT = "apartment"
    private const val ADDRESS_OFFICE = "office"

    // Payment gateways: the values of the backend's ParseConfig "androidPaymentGateway_<cc>".
    private const val GATEWAY_KNET = "knet"
    private const val GATEWAY_ONLINE = "online"
    private const val GATEWAY_PAYFORT = "payfort"
    private const val GATEWAY_FAWRY = "fawry"

    // Payment type of a card order; cash orders pass "cash" themselves.
    private const val PAYMENT_TYPE_CARD = "card"

    // Request codes: one per kind of request, each below 0x10000 and clear of the image cropper's
    // 200-204.
    private const val REQUEST_COUNTRY = 1001
    private const val REQUEST_PLACES = 1002
    private const val REQUEST_ADD_ADDRESS = 1003
    private const val REQUEST_LOCATION_PERMISSION = 1004
    private const val REQUEST_MAP = 1005
    private const val REQUEST_SELECT_VEHICLE = 1006
    private const val REQUEST_SELECT_ADDRESS = 1007
    private const val REQUEST_DATE_TIME = 1008
    private const val REQUEST_PAYMENT = 1009
    private const val REQUEST_CALL_PERMISSION = 1010
    private const val REQUEST_KNET = 1011
    private const val REQUEST_KNET_CREDIT = 1012
    private const val REQUEST_ADD_VEHICLE = 1013
    private const val REQUEST_VEHICLE_TYPE = 1014
    private const val REQUEST_WRITE_STORAGE = 1015
    private const val REQUEST_APP_SETTINGS = 1016
    private const val REQUEST_PICK_IMAGE = 1017
    private const val REQUEST_PHONE_HINT = 1018
    private const val REQUEST_CHANGE_MOBILE = 1019
    private const val REQUEST_ORDER = 1020
    private const val REQUEST_UPDATE = 1021
    private const val REQUEST_DISABLE_AVAILABILITY = 1022
    private const val REQUEST_ADD_ORDER = 1023
    private const val REQUEST_ADD_ON = 1024

    const val REQUEST_CODE_ITEMS = 1025
    const val REQUEST_CODE_ADD_ONS = 1026
    const val REQUEST_CODE_CUSTOM_TITLE = 1027
    const val REQUEST_CODE_ADDITIONAL_DESCRIPTION = 1028

    private val preferences: com.dorvetia.dorvetia2.utils.AppPreferences
        get() = com.dorvetia.dorvetia2.utils.AppPreferences(DorvetiaApplication.instance)

    // In-memory selection of the running app.
    private var currentArea: ParseObject? = null
    private var currentAddress: ParseObject? = null
    private var currentVehicle: ParseObject? = null
    private var currentVehicleType: String? = null
    private var freeOrderDialCode: String? = null
    private var freeOrderPhone: String? = null

    // Ids of the company and store being browsed; cleared on logout.
    var companyId: String? = null
    var storeId: String? = null

    //region language
    /**
     * "en" or "ar"; "en" until a language is saved.
     */
    fun getLanguage(): String = preferences.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE
    //endregion

    //region country
    /**
     * Lower-case ISO code of the selected country; the default country until one is saved.
     */
    fun countryCode(): String = preferences.getString(KEY_COUNTRY_CODE, Countries.defaultCode) ?: Countries.defaultCode

    fun currency(): String = Countries.get(countryCode()).currency

    // The user's wallet credit field of the selected currency, e.g. "creditKWD".
    fun creditKey(): String = "credit" + currency().uppercase(Locale.ENGLISH)

    // The codes of the countries whose address fields differ.
    object CountryCodes {
        fun kuwait(): String = "kw"
        fun saudiArabia(): String = "sa"
        fun qatar(): String = "qa"
        fun uae(): String = "ae"
        fun bahrain(): String = "bh"
        fun oman(): String = "om"
        fun jordan(): String = "jo"
    }
    //endregion

    //region selection
    fun selectedArea(): ParseObject? = currentArea

    fun setSelectedArea(area: ParseObject?) {
        currentArea = area
    }

    fun getAddress(): ParseObject? = currentAddress

    fun setSelectedAddress(address: ParseObject?) {
        currentAddress = address
    }

    fun getSelectedVehicle(): ParseObject? = currentVehicle

    fun setSelectedVehicle(vehicle: ParseObject?) {
        currentVehicle = vehicle
    }

    // The type ("sedan", "suv"...) of the wash being booked, set by the wash screen; until then the
    // selected vehicle's, null when none is selected.
    fun getVehicleType(): String? = currentVehicleType ?: currentVehicle?.getString("vehicleType")

    fun setVehicleType(vehicleType: String?) {
        currentVehicleType = vehicleType
    }

    /**
     * Clears the in-memory selection and the values the business dashboard stored.
     */
    internal fun clearSelection() {
        currentArea = null
        currentAddress = null
        currentVehicle = null
        currentVehicleType = null
        freeOrderDialCode = null
        freeOrderPhone = null
    }
    //endregion

    //region company
    /**
     * The company of a business owner or driver. Set by the dashboards; until then it is the
     * signed-in user's companyObj.
     */
    object companyHolder {
        var company: ParseObject? = null
            get() = field ?: ParseUser.getCurrentUser()?.getParseObject("companyObj")
    }

    fun currentCompany(): ParseObject? = companyHolder.company

    /**
     * The phone customer a business places a free order for: the dial code and the number as the
     * business dashboard's phone dialog takes them. Kept for the running app only.
     */
    fun setFreeOrderDialCode(value: String?) {
        freeOrderDialCode = value
    }

    fun setFreeOrderPhone(value: String?) {
        freeOrderPhone = value
    }

    fun freeOrderDialCode(): String? = freeOrderDialCode

    // The whole number of the phone customer a business's free order is for; null when none.
    fun freeOrderPhoneNumber(): String? = freeOrderPhone?.let { DorvetiaUtils.formatPhone(freeOrderDialCode.orEmpty() + it) }
    //endregion

    //region login
    fun emailLoginType(): String = LOGIN_EMAIL
    fun facebookLoginType(): String = LOGIN_FACEBOOK
    fun googleLoginType(): String = LOGIN_GOOGLE
    fun twitterLoginType(): String = LOGIN_TWITTER

    // The signed-in user's e-mail, saved to prefill the login screen next time.
    fun currentEmail(): String? = ParseUser.getCurrentUser()?.email
    //endregion

    //region address types
    fun houseType(): String = ADDRESS_HOUSE
    fun apartmentType(): String = ADDRESS_APARTMENT
    fun officeType(): String = ADDRESS_OFFICE
    //endregion

    //region payments
    // The gateway saved by checkout before a payment page opens.
    fun paymentGateway(): String? = preferences.getString(KEY_PAYMENT_GATEWAY, null)

    fun gatewayKnet(): String = GATEWAY_KNET
    // Fawry's payment page reports "PaymentID".
    fun gatewayFawry(): String = GATEWAY_FAWRY
    // Card payments go through the backend's "online" gateway.
    fun gatewayOnline(): String = GATEWAY_ONLINE
    fun gatewayPayfort(): String = GATEWAY_PAYFORT
    fun paymentTypeCard(): String = PAYMENT_TYPE_CARD

    // Adjust event token of a completed purchase.
    fun purchaseEventToken(): String = DorvetiaApplication.instance.getString(R.string.adjust_purchase_event_token)
    //endregion

    //region tracking
    fun stopTrackingAction(): String = "com.dorvetia.dorvetia2.STOP_TRACKING"

    fun notificationChannelId(): String = "tracking"
    //endregion

    //region request codes
    fun countryRequestCode(): Int = REQUEST_COUNTRY
    fun placesRequestCode(): Int = REQUEST_PLACES
    fun addAddressRequestCode(): Int = REQUEST_ADD_ADDRESS
    fun locationPermissionRequestCode(): Int = REQUEST_LOCATION_PERMISSION
    fun mapRequestCode(): Int = REQUEST_MAP
    fun selectVehicleRequest(): Int = REQUEST_SELECT_VEHICLE
    fun selectAddressRequest(): Int = REQUEST_SELECT_ADDRESS
    fun dateTimeRequest(): Int = REQUEST_DATE_TIME
    fun getPaymentRequestCode(): Int = REQUEST_PAYMENT
    fun getCallPermissionRequestCode(): Int = REQUEST_CALL_PERMISSION
    fun getKnetRequestCode(): Int = REQUEST_KNET
    fun knetCreditRequestCode(): Int = REQUEST_KNET_CREDIT

    // Picking a vehicle goes through the add-vehicle chain, which returns VEHICLE.
    val addVehicleRequestCode: Int = REQUEST_ADD_VEHICLE
    val vehicleTypeRequestCode: Int = REQUEST_VEHICLE_TYPE
    val writeStorageRequestCode: Int = REQUEST_WRITE_STORAGE

    fun appSettingsRequestCode(): Int = REQUEST_APP_SETTINGS
    fun pickImageRequestCode(): Int = REQUEST_PICK_IMAGE
    fun phoneHintRequestCode(): Int = REQUEST_PHONE_HINT
    fun changeMobileRequestCode(): Int = REQUEST_CHANGE_MOBILE
    fun orderRequestCode(): Int = REQUEST_ORDER
    fun updateRequestCode(): Int = REQUEST_UPDATE
    fun disableAvailabilityRequestCode(): Int = REQUEST_DISABLE_AVAILABILITY
    fun addOrderRequestCode(): Int = REQUEST_ADD_ORDER
    fun addOnRequestCode(): Int = REQUEST_ADD_ON
    //endregion

    // Preference key names.
    object PrefKeys {
        val selectedAreaKey: String = KEY_SELECTED_AREA
        val selectedAddressKey: String = KEY_SELECTED_ADDRESS

        fun languageKey(): String = KEY_LANGUAGE
        fun loginTypeKey(): String = KEY_LOGIN_TYPE
        fun loggedInKey(): String = KEY_LOGGED_IN
        // The company status is a plain string ("active", "pending").
        fun companyStatusKey(): String = KEY_COMPANY_STATUS
        fun countryKey(): String = KEY_COUNTRY_CODE
        fun countryIdKey(): String = KEY_COUNTRY_ID
        fun countryNameKey(): String = KEY_COUNTRY_NAME
        // The last login e-mail is written and read under one key.
        fun emailKey(): String = KEY_LOGIN_EMAIL
        fun paymentGatewayKey(): String = KEY_PAYMENT_GATEWAY
        fun reportStartKey(): String = KEY_REPORT_START
        fun reportEndKey(): String = KEY_REPORT_END
    }
}
