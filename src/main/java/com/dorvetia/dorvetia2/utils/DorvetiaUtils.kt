package com.dorvetia.dorvetia2.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.transition.ChangeBounds
import android.transition.Transition
import android.transition.TransitionManager
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.pm.PackageInfoCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dorvetia.dorvetia2.DorvetiaApplication
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.model.CartItem
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseConfig
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Helpers shared by every screen: messages and dialogs, the ParseConfig fetch, prices, dates and
 * times, addresses, the "###" records stored on orders and carts, pushes and order logs.
 *
 * Nothing here needs an activity unless it takes one: values come from AppConfig and the
 * application context.
 */
object DorvetiaUtils {

    private const val TAG = "DorvetiaUtils"

    // Sent whenever the checkout cart changes, for screens that show the cart.
    const val ACTION_CART_UPDATED = "com.dorvetia.dorvetia2.CART_UPDATED"

    // Separator of the fields of the order, extra and store-cart records.
    private const val FIELD_SEPARATOR = "###"

    //region messages and dialogs
    fun showToast(msg: String?, context: Context) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * A toast, so the message stays on screen when the caller finishes right after.
     */
    fun showMessage(msg: String?, context: Context) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    // A message with a single OK button.
    fun showAlert(msg: String?, context: Context) {
        showDialog(context, null, msg, context.getString(android.R.string.ok), "", null)
    }

    fun showConfirmDialog(context: Context, title: String?, message: String?, positive: String, negative: String, callback: DialogCallback?) {
        showDialog(context, title, message, positive, negative, callback)
    }

    /**
     * An empty title or message is left out, and so is a button with an empty text.
     */
    private fun showDialog(context: Context, title: String?, message: String?, positive: String, negative: String, callback: DialogCallback?) {
        val builder = AlertDialog.Builder(context)
        if (!title.isNullOrEmpty()) builder.setTitle(title)
        if (!message.isNullOrEmpty()) builder.setMessage(message)
        if (positive.isNotEmpty()) {
            builder.setPositiveButton(positive) { _, _ ->
                callback?.onConfirm()
            }
        }
        if (negative.isNotEmpty()) {
            builder.setNegativeButton(negative) { _, _ ->
                callback?.onCancel()
            }
        }
        builder.show()
    }
    //endregion

    //region config
    // Fetches the server's ParseConfig.
    fun fetchConfig(callback: ConfigFetchCallback) {
        ParseConfig.getInBackground { config, e ->
            if (e == null && config != null) {
                callback.onConfigLoaded(config)
            } else {
                Log.w(TAG, "ParseConfig fetch failed", e)
                callback.onConfigFailed()
            }
        }
    }
    //endregion

    //region app life
    /**
     * Links this device's installation to the signed-in user, so the backend's sendPush reaches
     * it.
     */
    fun prepareApp() {
        val user = ParseUser.getCurrentUser() ?: return
        val installation = ParseInstallation.getCurrentInstallation()
        installation.put("user", user)
        installation.saveInBackground()
    }

    // Query results the Parse SDK keeps in its cache.
    fun clearCachedData() {
        ParseQuery.clearAllCachedResults()
    }

    // The in-memory selection (area, address, vehicle) of the running app.
    fun clearSessionData() {
        AppConfig.clearSelection()
    }

    fun onCartUpdated() {
        LocalBroadcastManager.getInstance(DorvetiaApplication.instance).sendBroadcast(Intent(ACTION_CART_UPDATED))
    }

    fun logMessage(text: String) {
        Log.i(TAG, text)
    }

    // The app's versionName, as listed in the server's accepted versions.
    fun getCurrentVersion(): String {
        val app = DorvetiaApplication.instance
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName
    }

    fun getVersionCode(): Int {
        val app = DorvetiaApplication.instance
        return PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0)).toInt()
    }

    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }
    //endregion

    //region prices
    fun formatPrice(price: Double, context: Context): String = formatPrice(price, AppConfig.getLanguage())

    /**
     * The amount in the selected country's currency: three decimals for KWD, BHD, OMR and JOD, two
     * for the others, e.g. "3.500 KWD". Arabic shows Arabic-Indic digits.
     */
    fun formatPrice(price: Double, language: String): String {
        val currency = AppConfig.currency()
        val decimals = if (currency in listOf("KWD", "BHD", "OMR", "JOD")) 3 else 2
        val amount = String.format(Locale.ENGLISH, "%.${decimals}f", price)
        return if (language == "ar") "${toArabicDigits(amount)} $currency" else "$amount $currency"
    }

    /**
     * The company's extra charge for the selected area: companies list the areas they charge extra
     * for in chargesAreas, and the amount in extraCharge.
     */
    fun extraCharge(company: ParseObject?): Double {
        val areaId = AppConfig.selectedArea()?.objectId ?: return 0.0
        val chargedAreas = company?.getList<String>("chargesAreas") ?: return 0.0
        return if (chargedAreas.contains(areaId)) company.getDouble("extraCharge") else 0.0
    }

    // Cash is allowed unless the company has turned it off.
    fun isCashPaymentAllowed(company: ParseObject?): Boolean = company?.getBoolean("isCashDisabled") != true
    //endregion

    //region order and cart records
    /**
     * The Order "items" record of an offer for the selected vehicle type:
     * type###maximumGift###titleEn###detailsEn###titleAr###detailsAr. The maximum gift is the
     * offer's price for that type; the titles are the offer's own, else its service category's.
     */
    fun serializeItems(offer: ParseObject): List<String>? {
        val type = AppConfig.getVehicleType().orEmpty()
        val category = offer.getParseObject("ServiceCategoryObj")?.takeIf { it.isDataAvailable }
        val titleEn = offer.getString("title") ?: category?.getString("titleEn")
        val titleAr = offer.getString("titleAr") ?: category?.getString("titleAr")
        val detailsEn = offer.getString("details") ?: category?.getString("detailsEn")
        val detailsAr = offer.getString("detailsAr") ?: category?.getString("detailsAr")
        val maximumGift = offer.getDouble("price" + type.capitalize())
        return listOf(
            listOf(type, maximumGift.toString(), titleEn.orEmpty(), detailsEn.orEmpty(), titleAr.orEmpty(), detailsAr.orEmpty())
                .joinToString(FIELD_SEPARATOR)
        )
    }

    /**
     * The Order "extras" records of the extras with a quantity:
     * objectId###titleEn###titleAr###quantity###price###commission, where price is the unit price
     * for the selected vehicle type times the quantity, and commission the extra's rate.
     */
    fun serializeExtras(extras: ArrayList<CartItem>): List<String> {
        val type = AppConfig.getVehicleType().orEmpty().capitalize()
        return extras.filter { it.quantity > 0 }.map {
            val extra = it.parseObject
            listOf(
                extra.objectId.orEmpty(), extra.getString("titleEn").orEmpty(), extra.getString("titleAr").orEmpty(),
                it.quantity.toString(), (extra.getDouble("price$type") * it.quantity).toString(), extra.getDouble("commission").toString()
            ).joinToString(FIELD_SEPARATOR)
        }
    }

    /**
     * The store cart record of an item:
     * objectId###titleEn###titleAr###thumbnailUrl###quantity###unitPrice###discount.
     */
    fun getCartItemString(storeItem: ParseObject, quantity: Int): List<String>? {
        return listOf(
            listOf(
                storeItem.objectId.orEmpty(), storeItem.getString("titleEn").orEmpty(), storeItem.getString("titleAr").orEmpty(),
                storeItem.getParseFile("thumbnail")?.url.orEmpty(), quantity.toString(),
                storeItem.getDouble("price").toString(), storeItem.getDouble("discount").toString()
            ).joinToString(FIELD_SEPARATOR)
        )
    }

    /**
     * Appends a dated line to the order's "log" list and saves the order.
     */
    fun addOrderNote(order: ParseObject, text: String) {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(getCurrentDate())
        order.add("log", "$stamp $text")
        order.saveInBackground()
    }

    // Stamps the time the service was delivered.
    fun finishOrder(order: ParseObject) {
        order.put("deliveredAt", getCurrentDate())
        order.saveInBackground()
    }
    //endregion

    //region pushes and e-mail
    /**
     * A push to every device of the user, through the backend's Cloud function sendPush.
     */
    fun sendPush(user: ParseUser, messageEn: String, messageAr: String?) {
        val params = hashMapOf("userId" to user.objectId, "messageEn" to messageEn, "messageAr" to messageAr)
        ParseCloud.callFunctionInBackground("sendPush", params, FunctionCallback<Any> { _, e ->
            if (e != null) Log.w(TAG, "sendPush failed", e)
        })
    }

    // The gift voucher amounts on sale, in the selected country's currency.
    fun getGiftVoucherOptions(): List<Double> = listOf(5.0, 10.0, 20.0, 30.0, 50.0, 100.0)

    /**
     * Mails the gift voucher to its recipient through the backend's Cloud function sendEmail: the
     * sender's message, the recipient's name, the code and the amount.
     */
    fun sendGiftVoucherEmail(message: String, name: String, email: String, promoCode: ParseObject, context: Context) {
        val text = context.getString(
            R.string.gift_voucher_email_text, message, name, promoCode.getString("code"),
            formatPrice(promoCode.getDouble("amount"), context)
        )
        val params = hashMapOf("to" to email, "subject" to context.getString(R.string.gift_voucher_email_subject), "text" to text)
        ParseCloud.callFunctionInBackground("sendEmail", params, FunctionCallback<Any> { _, e ->
            if (e != null) Log.w(TAG, "sendEmail failed", e)
        })
    }
    //endregion

    //region countries
    fun countryDisplayName(code: String?): String = Locale("", code.orEmpty().uppercase(Locale.ENGLISH)).getDisplayCountry(locale())

    // The flag emoji: each letter of the code as a regional indicator symbol.
    fun getCountryFlag(code: String?): String {
        val builder = StringBuilder()
        code.orEmpty().uppercase(Locale.ENGLISH).forEach { builder.appendCodePoint(0x1F1E6 + (it - 'A')) }
        return builder.toString()
    }

    // The dial code without "+", e.g. "965".
    fun getCountryPhoneCode(code: String?): String = Countries.get(code).dialCode

    fun getTimeZoneId(countryCode: String?): String = Countries.get(countryCode).timeZone
    //endregion

    //region dates and times
    fun getCurrentDate(): Date = Date()

    // The first hour that can be booked on the date: today it is two hours from now, as checkout
    // refuses an earlier slot; any other day from 0.
    fun firstBookableHour(date: Date): Int {
        val today = serverDateFormat().format(getCurrentDate())
        if (serverDateFormat().format(date) != today) return 0
        return dateFormatHHEnglish.format(getCurrentDate()).toInt() + 2
    }

    fun addDays(date: Date, days: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.add(Calendar.DAY_OF_YEAR, days)
        return calendar.time
    }

    /**
     * The payment page of the billing service, for this amount and transaction (its objectId is
     * the order id the page receives).
     */
    fun gatewayUrl(amount: Double, orderId: String): String =
        Uri.parse(DorvetiaApplication.instance.getString(R.string.payment_gateway_url)).buildUpon()
            .appendQueryParameter("amount", String.format(Locale.ENGLISH, "%.3f", amount))
            .appendQueryParameter("orderId", orderId)
            .build()
            .toString()

    /**
     * The payment page as above, handed on once the country's gateway (ParseConfig
     * "androidPaymentGateway_<cc>") is stored as the checkout stores it: KnetActivity reads the
     * payment id by it.
     */
    fun gatewayUrl(amount: Double, orderId: String, open: (String) -> Unit) {
        ParseConfig.getInBackground { config, _ ->
            config?.let {
                AppPreferences(DorvetiaApplication.instance).putString(AppConfig.PrefKeys.paymentGatewayKey(),
                    it.getString("androidPaymentGateway_" + AppConfig.countryCode()))
            }
            open(gatewayUrl(amount, orderId))
        }
    }

    /**
     * Finds an enabled, unexpired promo code of the selected country; null when there is none.
     */
    fun findPromoCode(code: String, callback: (ParseObject?) -> Unit) {
        val query = ParseQuery.getQuery<ParseObject>("PromoCode")
        query.whereEqualTo("code", code.trim())
        query.whereEqualTo("isEnabled", true)
        query.whereEqualTo("country", AppConfig.countryCode())
        query.whereGreaterThan("expiryDate", getCurrentDate())
        query.getFirstInBackground { promo, e -> callback(if (e == null) promo else null) }
    }

    /**
     * Adds the code's amount to the wallet. A code that is not reusable is disabled once redeemed.
     */
    fun redeemPromoCode(promo: ParseObject, callback: SaveCallback) {
        val user = ParseUser.getCurrentUser()
        user.increment(AppConfig.creditKey(), promo.getDouble("amount"))
        if (!promo.getBoolean("isReusable")) {
            promo.put("isEnabled", false)
        }
        ParseObject.saveAllInBackground(listOf(user, promo), callback)
    }

    // The locale of the app language.
    fun locale(): Locale = Locale(AppConfig.getLanguage())

    // Display date, also in notes for the support team, e.g. "01/09/2020".
    fun dateFormat(): DateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)

    val dateFormatHHEnglish: SimpleDateFormat get() = SimpleDateFormat("HH", Locale.ENGLISH)

    // English weekday names, as promo codes list them in daysOfWeek.
    val dateFormatWeekday: SimpleDateFormat get() = SimpleDateFormat("EEEE", Locale.ENGLISH)

    // A DATE extra ("2020-09-01") joined with a slot start ("9AM").
    val dateFormatyyyyMMddhhaa: SimpleDateFormat get() = SimpleDateFormat("yyyy-MM-dd hhaa", Locale.ENGLISH)

    // Day format of stored dates and the DATE extras, e.g. "2020-09-01".
    fun serverDateFormat(): DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

    fun displayDateFormat(): DateFormat = SimpleDateFormat("EEE, d MMM yyyy", locale())

    fun fullDateFormat(): DateFormat = SimpleDateFormat("EEEE, d MMMM yyyy", locale())

    /**
     * "9:50 AM" in the app language. Hours past 23 wrap to the next day.
     */
    fun formatTime(hour: Int, minute: Int): String = formatClock(hour, minute, "h:mm a", locale())

    // The full hour in the given language, e.g. "9:00 AM".
    fun formatTime(hour: Int, language: String): String = formatClock(hour, 0, "h:mm a", Locale(language))

    // The hour alone, e.g. "9 AM".
    fun formatHour(hour: Int, language: String): String = formatClock(hour, 0, "h a", Locale(language))

    /**
     * The one-hour slot starting at time, e.g. "9 AM - 10 AM".
     */
    fun getTimeSlotText(time: Int, language: String): String = formatHour(time, language) + " - " + formatHour(time + 1, language)

    private fun formatClock(hour: Int, minute: Int, pattern: String, locale: Locale): String {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        return SimpleDateFormat(pattern, locale).format(calendar.time)
    }
    //endregion

    //region ratings and digits
    // "4.5 (12)" in the app's digits.
    fun formatRating(context: Context, rating: Double, count: Int): String =
        context.getString(R.string.rating_with_count, formatRating(rating), localizeDigits(count.toString()))

    fun formatRating(rating: Double): String = localizeDigits(String.format(Locale.ENGLISH, "%.1f", rating))

    fun toArabicDigits(text: String): String =
        text.map { if (it in '0'..'9') '\u0660' + (it - '0') else it }.joinToString("")

    // Arabic-Indic digits when the app is in Arabic.
    fun localizeDigits(text: String): String = if (AppConfig.getLanguage() == "ar") toArabicDigits(text) else text

    // Embeds the text right-to-left, so mixed digits and words keep their order in Arabic.
    fun wrapForLocale(text: String): String = "\u202B$text\u202C"

    /**
     * Arabic-Indic and Persian digits to ASCII; null gives "".
     */
    fun normalizeDigits(text: String?): String = text.orEmpty().map {
        when (it) {
            in '\u0660'..'\u0669' -> '0' + (it - '\u0660')
            in '\u06F0'..'\u06F9' -> '0' + (it - '\u06F0')
            else -> it
        }
    }.joinToString("")

    // The _User.phone form: digits only.
    fun formatMobile(mobile: String): String = normalizeDigits(mobile).filter { it.isDigit() }

    // "+" and the digits, or "" when there are none.
    fun formatPhone(phone: String?): String {
        val digits = normalizeDigits(phone).filter { it.isDigit() }
        return if (digits.isEmpty()) "" else "+$digits"
    }

    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
    //endregion

    //region addresses
    /**
     * One line from an Address: area name in the given language, block, street, jadda, house or
     * building/floor/apartment, then the extra directions. Empty fields are left out.
     */
    fun formatAddress(address: ParseObject, language: String?): String {
        val context = DorvetiaApplication.instance
        val parts = ArrayList<String>()
        val area = address.getParseObject("areaObj")
        if (area != null && area.isDataAvailable) {
            area.getString(if (language == "en") "areaNameEn" else "areaNameAr")?.let { parts.add(it) }
        }
        val labelled = listOf(
            "block" to R.string.address_block, "street" to R.string.address_street, "jadda" to R.string.address_jadda,
            "houseNumber" to R.string.address_house, "buildingNumber" to R.string.address_building,
            "floorNumber" to R.string.address_floor, "apartmentNumber" to R.string.address_apartment
        )
        for ((field, label) in labelled) {
            val value = address.getString(field)
            if (!value.isNullOrBlank()) parts.add(context.getString(label, value))
        }
        address.getString("extraDirections")?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
        return parts.joinToString(", ")
    }
    //endregion

    //region views and resources
    fun dpToPx(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density

    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    fun getResourceId(context: Context, name: String, type: String, packageName: String): Int =
        context.resources.getIdentifier(name, type, packageName)

    fun getResourceString(context: Context, name: String, type: String, packageName: String): String =
        context.getString(getResourceId(context, name, type, packageName))

    fun openUrl(context: Context, url: String?) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Draws the view into a bitmap once it is laid out, then hands it over on the UI thread.
     */
    fun captureView(view: View, activity: Activity, onReady: (Bitmap) -> Unit) {
        activity.window.decorView.post {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            onReady(bitmap)
        }
    }

    /**
     * Animates root to the constraints of layoutRes. The views stay the same objects, so listeners
     * set on them keep working; layoutRes must use the same ids as root's layout.
     */
    fun transitionToLayout(activity: Activity, layoutRes: Int, root: ConstraintLayout, listener: Transition.TransitionListener) {
        val constraints = ConstraintSet()
        constraints.clone(activity, layoutRes)
        val transition = ChangeBounds()
        transition.addListener(listener)
        TransitionManager.beginDelayedTransition(root, transition)
        constraints.applyTo(root)
    }
    //endregion
}
