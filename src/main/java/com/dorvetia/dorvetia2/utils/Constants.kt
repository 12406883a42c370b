package com.dorvetia.dorvetia2.utils

import com.parse.ParseObject

/**
 * The store and company screens' names for AppConfig's values. Nothing is stored here: every
 * member reads the same value or key as its AppConfig counterpart.
 */
object Constants {

    fun getCountry(): String = AppConfig.countryCode()

    fun getLanguage(): String = AppConfig.getLanguage()

    fun getCurrency(): String = AppConfig.currency()

    fun getArea(): ParseObject? = AppConfig.selectedArea()

    fun getAddress(): ParseObject? = AppConfig.getAddress()

    // The business owner's company.
    val COMPANY: ParseObject? get() = AppConfig.currentCompany()

    fun getRequestCodeLocation(): Int = AppConfig.mapRequestCode()

    fun getRequestCodeAddress(): Int = AppConfig.addAddressRequestCode()

    fun getRequestCodePayment(): Int = AppConfig.getPaymentRequestCode()

    val REQUEST_CODE_APP_SETTINGS: Int = AppConfig.appSettingsRequestCode()
    val REQUEST_CODE_STORAGE_PERMISSION: Int = AppConfig.writeStorageRequestCode
    val REQUEST_CODE_PICK_IMAGE: Int = AppConfig.pickImageRequestCode()
    val REQUEST_CODE_CHANGE_COUNTRY: Int = AppConfig.countryRequestCode()

    // Payment type of a card order; cash orders pass "cod" themselves.
    fun getPaymentCode(): String = AppConfig.settings.getPaymentTypeCard()

    fun addressTypeHouse(): String = AppConfig.houseType()
    fun addressTypeApartment(): String = AppConfig.apartmentType()
    fun addressTypeWork(): String = AppConfig.officeType()

    // The store's gateways, compared with ParseConfig "androidPaymentGateway_<cc>".
    fun gatewayOne(): String = AppConfig.settings.getGatewayOnline()
    fun gatewayTwo(): String = AppConfig.settings.getGatewayPayfort()
    fun gatewayThree(): String = AppConfig.settings.getGatewayOther()
    fun gatewayKnet(): String = AppConfig.gatewayKnet()

    object PrefKeys {
        object paymentGateway {
            fun key(): String = AppConfig.PrefKeys.paymentGatewayKey()
        }
    }
}
