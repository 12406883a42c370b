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
 *
 * Several screens read the same value under different names; each name below is a one-line
 * accessor over that one value or key.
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
    private var firstStoredValue: String? = null
    private var secondStoredValue: String? = null

    //region language
    /**
     * "en" or "ar"; "en" until a language is saved.
     */
    fun getLanguage(): String = preferences.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE

    fun language(): String = getLanguage()

    fun currentLanguage(): String = getLanguage()

    fun getCurrentLocale(): String = getLanguage()

    // Marker titles are written in the app language.
    fun markerDisplayType(): String = getLanguage()

    object instance {
        val language: String get() = AppConfig.getLanguage()

        fun currentCompany(): ParseObject? = companyHolder.company

        fun addOnRequestCode(): Int = REQUEST_ADD_ON
    }

    object languageSettings {
        fun languageCode(): String = AppConfig.getLanguage()
    }
    //endregion

    //region country
    /**
     * Lower-case ISO code of the selected country; the default country until one is saved.
     */
    fun countryCode(): String = preferences.getString(KEY_COUNTRY_CODE, Countries.defaultCode) ?: Countries.defaultCode

    fun getCountry(): String = countryCode()

    fun getSelectedCountry(): String = countryCode()

    fun defaultCountry(): String = countryCode()

    // Times are shown in the selected country's zone, looked up from its code.
    fun getTimeZone(): String = countryCode()

    // Address fields depend on the country, so the area type is the country code.
    fun areaType(): String = countryCode()

    internal fun currency(): String = Countries.get(countryCode()).currency

    // The user's wallet credit field of the selected currency, e.g. "creditKWD".
    fun creditKey(): String = "credit" + currency().uppercase(Locale.ENGLISH)

    object AreaType {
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
     * The store settings of the selected location: the selected area carries isStoreEnabled and
     * deliveryCharge. Null while no area is selected.
     */
    fun getConfig(): ParseObject? = currentArea

    /**
     * Clears the in-memory selection and the values the business dashboard stored.
     */
    internal fun clearSelection() {
        currentArea = null
        currentAddress = null
        currentVehicle = null
        currentVehicleType = null
        firstStoredValue = null
        secondStoredValue = null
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

    // On the map the driver's profile is the company it drives for.
    fun driverProfile(): ParseObject? = companyHolder.company

    object AppSettings {
        // The business's areas (chargesAreas, blockedAreas) are saved on its company.
        fun getConfig(): ParseObject? = companyHolder.company
    }
    //endregion

    //region login
    fun emailLoginType(): String = LOGIN_EMAIL
    fun facebookLoginType(): String = LOGIN_FACEBOOK
    fun googleLoginType(): String = LOGIN_GOOGLE
    fun twitterLoginType(): String = LOGIN_TWITTER

    // The signed-in user's e-mail, saved to prefill the login screen next time.
    fun currentEmail(): String? = ParseUser.getCurrentUser()?.email

    object LOGGED_IN {
        fun value(): String = "true"
    }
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
    fun gatewayFawry(): String = GATEWAY_FAWRY
    // Card payments go through the backend's "online" gateway.
    fun gatewayCredit(): String = GATEWAY_ONLINE

    internal fun gatewayOnline(): String = GATEWAY_ONLINE
    internal fun gatewayPayfort(): String = GATEWAY_PAYFORT
    internal fun paymentTypeCard(): String = PAYMENT_TYPE_CARD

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

    // Picking a vehicle goes through the add-vehicle chain, which returns VEHICLE.
    fun getVehicleRequestCode(): Int = REQUEST_ADD_VEHICLE
    val addVehicleRequestCode: Int = REQUEST_ADD_VEHICLE
    val vehicleTypeRequestCode: Int = REQUEST_VEHICLE_TYPE
    val writeStorageRequestCode: Int = REQUEST_WRITE_STORAGE

    internal fun appSettingsRequestCode(): Int = REQUEST_APP_SETTINGS
    internal fun pickImageRequestCode(): Int = REQUEST_PICK_IMAGE

    object phoneHintRequest {
        fun requestCode(): Int = REQUEST_PHONE_HINT
    }
    //endregion

    /**
     * Settings as the checkout, home, wash and business screens read them. Every member reaches
     * the same value as the AppConfig member of the same meaning.
     */
    object settings {
        // The properties are renamed on the JVM so they do not clash with getLanguage(),
        // getCountryCode() and getCurrency().
        @get:JvmName("languageValue")
        val language: String get() = AppConfig.getLanguage()

        fun getLanguage(): String = language

        fun language(): String = language

        @get:JvmName("countryCodeValue")
        val countryCode: String get() = AppConfig.countryCode()

        fun getCountryCode(): String = countryCode

        @get:JvmName("currencyValue")
        val currency: String get() = AppConfig.currency()

        fun getCurrency(): String = currency

        // Ids of the company and store being browsed; cleared on logout.
        var companyId: String? = null
        var storeId: String? = null

        val company: ParseObject? get() = companyHolder.company

        fun company(company: ParseObject?) {
            companyHolder.company = company
        }

        fun getArea(): ParseObject? = AppConfig.selectedArea()

        fun getAddress(): ParseObject? = AppConfig.getAddress()

        val houseType: String get() = AppConfig.houseType()
        val apartmentType: String get() = AppConfig.apartmentType()
        val workType: String get() = AppConfig.officeType()

        fun getAddressTypeHouse(): String = AppConfig.houseType()
        fun getAddressTypeApartment(): String = AppConfig.apartmentType()
        fun getAddressTypeWork(): String = AppConfig.officeType()

        fun defaultLoginType(): String = AppConfig.emailLoginType()
        fun facebookLoginType(): String = AppConfig.facebookLoginType()
        fun googleLoginType(): String = AppConfig.googleLoginType()
        fun twitterLoginType(): String = AppConfig.twitterLoginType()

        fun getPaymentTypeCard(): String = AppConfig.paymentTypeCard()

        fun getGatewayOnline(): String = AppConfig.gatewayOnline()
        fun getGatewayPayfort(): String = AppConfig.gatewayPayfort()
        fun getGatewayKnet(): String = AppConfig.gatewayKnet()
        // The other gateway is Fawry, whose payment page reports "PaymentID".
        fun getGatewayOther(): String = AppConfig.gatewayFawry()

        // The two values the business dashboard's phone dialog stores: the country code first,
        // then the phone number. Kept for the running app only.
        fun firstStored(value: String?) {
            firstStoredValue = value
        }

        fun secondStored(value: String?) {
            secondStoredValue = value
        }

        fun savedPhoneNumber(): String? = firstStoredValue

        // The whole number of the phone customer a business's free order is for; null when none.
        fun storedPhoneNumber(): String? = secondStoredValue?.let { DorvetiaUtils.formatPhone(firstStoredValue.orEmpty() + it) }

        // Request codes.
        fun requestCode(): Int = REQUEST_ORDER
        val orderRequestCode: Int = REQUEST_ORDER
        val updateRequestCode: Int = REQUEST_UPDATE
        fun updateRequestCode(): Int = REQUEST_UPDATE
        val knetRequestCode: Int = REQUEST_KNET
        val knetCreditRequestCode: Int = REQUEST_KNET_CREDIT
        // A card payment is the payment request.
        val ccRequestCode: Int = REQUEST_PAYMENT
        val appSettingsRequestCode: Int = REQUEST_APP_SETTINGS
        val locationPermissionRequestCode: Int = REQUEST_LOCATION_PERMISSION
        val callPermissionRequestCode: Int = REQUEST_CALL_PERMISSION
        fun changeMobileRequestCode(): Int = REQUEST_CHANGE_MOBILE
        fun requestDisableAvailability(): Int = REQUEST_DISABLE_AVAILABILITY
        fun requestVehicleType(): Int = REQUEST_VEHICLE_TYPE
        fun requestAddOrder(): Int = REQUEST_ADD_ORDER
        fun getRequestCodeAddAddress(): Int = REQUEST_ADD_ADDRESS
        fun getRequestCodeLocation(): Int = REQUEST_MAP
        fun getRequestCodeKnet(): Int = REQUEST_KNET
        fun getRequestCodePayment(): Int = REQUEST_PAYMENT
        fun getRequestCodeVehicle(): Int = REQUEST_ADD_VEHICLE
    }

    /**
     * Preference key names. One stored value may be reached under several names; they all return
     * the same key string.
     */
    object PrefKeys {
        object LANGUAGE {
            fun getKey(): String = KEY_LANGUAGE
        }

        object COMPANY_STATUS {
            val key: String = KEY_COMPANY_STATUS
        }

        object SESSION {
            fun loginKey(): String = KEY_LOGGED_IN
            fun companyKey(): String = KEY_COMPANY_STATUS
        }

        object companyStatus {
            val value: String = KEY_COMPANY_STATUS
        }

        object loginType {
            fun key(): String = KEY_LOGIN_TYPE
        }

        object settingsKeyNames {
            val countryCodeKey: String = KEY_COUNTRY_CODE
            val countryIdKey: String = KEY_COUNTRY_ID
            fun startKey(): String = KEY_REPORT_START
            fun endKey(): String = KEY_REPORT_END
        }

        val selectedAreaKey: String = KEY_SELECTED_AREA
        val selectedAddressKey: String = KEY_SELECTED_ADDRESS

        fun languageKey(): String = KEY_LANGUAGE
        fun loginTypeKey(): String = KEY_LOGIN_TYPE
        fun userStatusKey(): String = KEY_COMPANY_STATUS
        fun companyStatusKey(): String = KEY_COMPANY_STATUS
        fun statusKey(): String = KEY_COMPANY_STATUS
        fun countryKey(): String = KEY_COUNTRY_CODE
        fun countryNameKey(): String = KEY_COUNTRY_NAME
        // The last login e-mail is written and read under one key.
        fun emailKey(): String = KEY_LOGIN_EMAIL
        fun userKey(): String = KEY_LOGIN_EMAIL

        internal fun paymentGatewayKey(): String = KEY_PAYMENT_GATEWAY
    }

    // Key names as the checkout reads them.
    object AppPreferences {
        object keys {
            const val LANGUAGE = KEY_LANGUAGE
            const val BUSINESS_STATUS = KEY_COMPANY_STATUS
            const val PAYMENT_GATEWAY = KEY_PAYMENT_GATEWAY
        }
    }
}
