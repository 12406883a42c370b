/*
 * Runs the checkout screen for a cart whose items (cartList) and offers (offerList) are kept in
 * two companion lists matched by index, so entry i of each always describes the same service.
 * onCreate reads the slot, date and first cart entry from the intent, builds the views and asks
 * the presenter for time slots, charity and user credit. The presenter answers through the
 * CheckoutView callbacks, which prune unavailable items, show credit, apply promo codes and finish
 * the order. Prices are always recomputed from the offer objects by updateCartTotals, and payment
 * goes either straight to the presenter (cash, full credit) or through a gateway whose result
 * comes back in onActivityResult before the order is placed.
 */
package com.dorvetia.dorvetia2.views.checkout

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.dashboard.BusinessDashboardActivity
import com.dorvetia.dorvetia2.models.TimeSlot
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.ConfigFetchCallback
import com.dorvetia.dorvetia2.utils.DialogCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaRadioButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.home.HomeActivity
import com.dorvetia.dorvetia2.views.knet.KnetActivity
import com.dorvetia.dorvetia2.views.map.MapActivity
import com.dorvetia.dorvetia2.views.myorders.detail.OrderDetailActivity
import com.dorvetia.dorvetia2.views.profile.changemobilenumber.ChangeMobileActivity
import com.dorvetia.dorvetia2.views.selectarea.SelectAreaActivity
import com.dorvetia.dorvetia2.views.share.ShareActivity
import com.dorvetia.dorvetia2.views.vehicle.makeandmodel.VehicleMakeActivity
import com.parse.ConfigCallback
import com.parse.ParseConfig
import com.parse.ParseException
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseUser
import com.squareup.picasso.Picasso
import java.util.Date

/**
 * Acts as the presenter's view and as the adapter's callback target; every list mutation here must
 * touch cartList and offerList at the same index, because the price, duration and slot loops read
 * both with one shared index and would throw or mismatch if their sizes differed.
 */
class CheckoutActivity : BaseActivity(), CheckoutView, CheckoutCallbacks {

    /**
     * Sum of discounted item prices plus extras, rebuilt from scratch by each updateCartTotals
     * call; the payment branches and onCreditLoaded compare it with creditBalance.
     */
    private var cartTotal = 0.0
    /**
     * Reset to true on each total recomputation and then ANDed with each item's company setting,
     * so a single company that refuses cash disables cash for the whole cart.
     */
    private var cashAllowed = true
    /**
     * Stays 0.0 until onCreditLoaded runs; a zero balance keeps both credit branches of the order
     * button from firing.
     */
    private var creditBalance = 0.0
    /**
     * One shared debounce timestamp for the location, promo and place-order clicks: a click within
     * 1000 ms of the previous click on any of them is ignored, and even an ignored click restarts
     * the window.
     */
    private var lastClickTime = 0L
    /**
     * Set by onPaymentUrlReceived and marked "success" or "failed" in onActivityResult once the
     * gateway screen returns.
     */
    private var transaction: ParseObject? = null
    /**
     * Item whose vehicle is being chosen, remembered by openVehicleSelection until the vehicle
     * screen returns.
     */
    private var editingItem: ParseObject? = null
    /**
     * Cart index written back in onActivityResult; -1 until a vehicle selection has started.
     */
    private var editingPosition = -1

    private val presenter = CheckoutPresenter(this)

    /**
     * Companion state lives for the whole process, not for one activity instance, so a new
     * checkout starts with whatever the lists already hold and appends its intent extras to them.
     */
    companion object {
        // Set after a successful order and also after an item is removed.
        var isOrderPlaced = false
        var refreshNeeded = false
        // Raised by the "add more" card just before this screen finishes.
        var isFinishRequested = false
        // Cart entries; the first string of each entry's "items" list starts with the service name
        // before "###", which selects the price and duration fields of the matching offer.
        val cartList = ArrayList<ParseObject>()
        // Offer entries parallel to cartList; each carries the company object, per-service prices
        // and durations, discounts and slot count.
        val offerList = ArrayList<ParseObject>()
        // Slot date plus the slot's start time, set in onCreate; only its calendar day and weekday
        // are read by the slot and promo checks.
        var selectedDate: Date = DorvetiaUtils.getCurrentDate()
            private set
        var pendingPromoValue: ParseObject? = null
        // Slot start hour from the SELECTED_TIME extra (-1 if absent); it also serves as the key
        // into each TimeSlot capacity map and is compared with the current hour.
        var selectedTime = 0
            private set
        private var selectedMinute = 0
    }

    /**
     * Returns true after clearing both lists and finishing when the slot is today and starts no
     * later than one hour after the current hour; callers use the result to stop placing an order.
     * Example: at 14:20 a slot of 15 gives 15 <= 15 and closes, while a slot of 16 goes on.
     */
    private fun closeIfSlotPassed(): Boolean {
        // Comparing formatted server dates compares calendar days only, ignoring the time of day.
        if (DorvetiaUtils.serverDateFormat().format(selectedDate) == DorvetiaUtils.serverDateFormat().format(DorvetiaUtils.getCurrentDate())) {
            if (selectedTime <= DorvetiaUtils.dateFormatHHEnglish.format(DorvetiaUtils.getCurrentDate()).toInt() + 1) {
                // The toast is only shown when there was something in the cart to lose; the lists
                // are cleared either way.
                if (cartList.size > 0) {
                    DorvetiaUtils.showToast(getString(R.string.this_slot_is_already_booked), this)
                }
                cartList.clear()
                offerList.clear()
                finish()
                return true
            }
        }
        return false
    }

    /**
     * Asks for an address type, then starts address creation: through the area picker when no area
     * is chosen, otherwise straight on the map centred on the area.
     */
    private fun openAddressDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.selecte_address_type))
        val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        arrayAdapter.add(getString(R.string.house))
        arrayAdapter.add(getString(R.string.apartment))
        arrayAdapter.add(getString(R.string.work))
        builder.setAdapter(arrayAdapter) { dialog, which ->
            dialog.dismiss()
            // Defaults to the house type, so any index outside the three entries still yields a
            // valid type.
            var type = AppConfig.houseType()
            when (which) {
                0 -> type = AppConfig.houseType()
                1 -> type = AppConfig.apartmentType()
                2 -> type = AppConfig.officeType()
            }
            // An address belongs to an area: without one selected, the area is picked first, and
            // the area screen goes on to the map and the address form.
            if (AppConfig.selectedArea() == null) {
                startActivity(Intent(this, SelectAreaActivity::class.java).putExtra("TYPE", type).putExtra("FROM", "ADDRESS"))
                return@setAdapter
            }
            // The new address comes back under addAddressRequestCode, where onActivityResult
            // rebuilds the views and attaches it to every cart item.
            val intent = Intent(this, MapActivity::class.java)
            intent.putExtra("TYPE", type)
            intent.putExtra("ADD_ADDRESS", true)
            intent.putExtra("AREA", AppConfig.selectedArea())
            // Coordinates travel as text; a missing area location gives toString() of null, the
            // text "null".
            intent.putExtra("LAT", AppConfig.selectedArea()?.getParseGeoPoint("location")?.latitude.toString())
            intent.putExtra("LONG", AppConfig.selectedArea()?.getParseGeoPoint("location")?.longitude.toString())
            startActivityForResult(intent, AppConfig.addAddressRequestCode())
        }
        builder.show()
    }

    /**
     * Promo entry dialog: an empty code is ignored and the dialog stays open, a non-empty one
     * closes it and goes to the presenter, which replies through onPromoCodeReceived or
     * showMessage.
     */
    private fun openPromoDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_promo_code)
        dialog.findViewById<DorvetiaTextView>(R.id.textViewApply).setOnClickListener {
            val promoCode = dialog.findViewById<DorvetiaEditText>(R.id.editTextPromoCode)
            // The progress dialog opened here is closed by whichever presenter callback answers.
            if (promoCode.text.toString().isNotEmpty()) {
                dialog.dismiss()
                showProgressDialog()
                presenter.applyPromoCode(dialog.findViewById<DorvetiaEditText>(R.id.editTextPromoCode).text.toString())
            }
        }
        dialog.findViewById<DorvetiaTextView>(R.id.textViewCancel).setOnClickListener { dialog.dismiss() }
        // toggleSoftInput flips the keyboard state, so this toggle hides the keyboard that was
        // forced open when the dialog appeared.
        dialog.setOnDismissListener {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        }
        dialog.show()
        // Widens the dialog window to the full screen width with a height that wraps its content.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<DorvetiaEditText>(R.id.editTextPromoCode).requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the keyboard up so the focused code field can be typed into at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * Slides the truck image sideways over 2 s and keeps it at the end position because fillAfter
     * is set. Example: a 1080 px wide screen gives 1080 / 2.4 = 450 px.
     */
    private fun animateTruck() {
        var width = DorvetiaUtils.getScreenWidth() / 2.4f
        // In Arabic the movement is negated and the image mirrored so the truck drives right to
        // left.
        if (AppConfig.getLanguage() == "ar") {
            width *= -1f
            findViewById<AppCompatImageView>(R.id.imageViewTruck).rotationY = 180f
        }
        val animate = TranslateAnimation(
            0f,          //fromXDelta
            width,              //toXDelta
            0f,          //fromYDelta
            0f            //toYDelta
        )
        animate.duration = 2000
        animate.fillAfter = true
        animate.interpolator = AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator)
        findViewById<AppCompatImageView>(R.id.imageViewTruck).startAnimation(animate)
    }

    /**
     * Applies a confirmed promo to the cart. Day and slot limits are checked first and reject the
     * whole code; then each item is priced, items with offer discounts keep those, excluded
     * companies and out-of-range prices are skipped, and the first remaining eligible item gets
     * the discount or gift. Totals, the list and credit are then refreshed.
     */
    private fun applyPromoToCart(promo: ParseObject) {
        // A missing or empty daysOfWeek list means any day is allowed; otherwise the slot's
        // weekday text from dateFormatWeekday must be in it.
        val days = promo.getList<Any>("daysOfWeek")
        if (!days.isNullOrEmpty()) {
            val day = DorvetiaUtils.dateFormatWeekday.format(selectedDate)
            if (!days.contains(day)) {
                DorvetiaUtils.showToast(getString(R.string.the_promo_code_is_not_applicable_any_of_the_selected_items), this)
                return
            }
        }
        // Same rule for the hour: a non-empty timeSlotOfDay list must contain selectedTime as an
        // Int.
        val slots = promo.getList<Any>("timeSlotOfDay")
        if (!slots.isNullOrEmpty()) {
            if (!slots.contains(selectedTime)) {
                DorvetiaUtils.showToast(getString(R.string.the_promo_code_is_not_applicable_any_of_the_selected_items), this)
                return
            }
        }
        var validPromo = 0
        var validGift = 0
        for (i in cartList.indices) {
            // The service name is the text before "###", capitalized, so "wash###…" gives "Wash"
            // and reads the offer field "priceWash".
            val substring = cartList[i].getList<String>("items")!![0]
            val serviceName = substring.split("###")[0].capitalize()
            val itemPrice = offerList[i].getDouble("price$serviceName")
            var price = itemPrice + DorvetiaUtils.extraCharge(offerList[i].getParseObject("companyObj")?.fetchIfNeeded())

            // Offer discounts win over any promo: both rates multiply the price, so 10.0 with
            // discountSP 0.2 and discount 0.1 becomes 10.0 × 0.8 × 0.9 = 7.2, and any earlier
            // promo code or gift is dropped from the item.
            if (offerList[i].getDouble("discountSP") > 0 || offerList[i].getDouble("discount") > 0) {
                price *= 1 - offerList[i].getDouble("discountSP")
                price *= 1 - offerList[i].getDouble("discount")
                cartList[i].put("discount", offerList[i].getDouble("discount"))
                cartList[i].remove("gift")
                cartList[i].remove("promocode")
                cartList[i].put("price", price)
                continue
            }

            val list = promo.getList<Any>("companiesExcluded")
            if (list != null) {
                // An excluded company's item keeps only its offer discount and loses any gift; its
                // stored price is left as it was.
                if (list.contains(cartList[i].getParseObject("companyObj")!!.objectId)) {
                    cartList[i].remove("gift")
                    cartList[i].put("discount", offerList[i].getDouble("discount"))
                    continue
                }
            }

            // Limits are checked against the price including the extra charge; maximumPrice is
            // only enforced when the promo defines it.
            if (price < promo.getDouble("minimumPrice")) {
                continue
            }
            if (promo.containsKey("maximumPrice") && price > promo.getDouble("maximumPrice")) {
                continue
            }

            if (promo.getString("type") == "discount") {
                // validPromo is used to check if the discount is applied to only one item
                if (validPromo == 0) {
                    if (promo.getList<Any>("companiesIncluded") != null) {
                        if (promo.getList<Any>("companiesIncluded")!!.contains(cartList[i].getParseObject("companyObj")!!.objectId)) {
                            if (promo.getList<Any>("companiesExcluded")
                                    ?.contains(cartList[i].getParseObject("companyObj")!!.objectId) != true
                            ) {
                                cartList[i].put("promocode", promo.getString("code")!!)
                                cartList[i].put("discount", promo.getDouble("discount"))
                                cartList[i].remove("gift")
                                // A discount is a fraction: 0.25 on 8.0 stores 8.0 × 0.75 = 6.0 as
                                // the item price.
                                price *= 1 - promo.getDouble("discount")
                                cartList[i].put("price", price)
                                validPromo = 1
                                continue
                            }
                        }
                    } else if (promo.getList<Any>("companiesExcluded") != null) {
                        if (!promo.getList<Any>("companiesExcluded")!!
                                .contains(cartList[i].getParseObject("companyObj")!!.objectId)
                        ) {
                            cartList[i].put("promocode", promo.getString("code")!!)
                            cartList[i].put("discount", promo.getDouble("discount"))
                            cartList[i].remove("gift")
                            price *= 1 - promo.getDouble("discount")
                            cartList[i].put("price", price)
                            validPromo = 1
                            continue
                        }
                    } else {
                        cartList[i].put("promocode", promo.getString("code")!!)
                        cartList[i].put("discount", promo.getDouble("discount"))
                        cartList[i].remove("gift")
                        price *= 1 - promo.getDouble("discount")
                        cartList[i].put("price", price)
                        validPromo = 1
                        continue
                    }
                }
            } else if (promo.getString("type") == "gift") {
                // validGift is used to check if the gift is applied to only one item
                if (validGift == 0) {
                    if (promo.getList<Any>("companiesIncluded") != null) {
                        if (promo.getList<Any>("companiesIncluded")!!.contains(cartList[i].getParseObject("companyObj")!!.objectId)) {
                            if (promo.getList<Any>("companiesExcluded")
                                    ?.contains(cartList[i].getParseObject("companyObj")!!.objectId) != true
                            ) {
                                validPromo = 1
                                validGift = 1
                                cartList[i].put("promocode", promo.getString("code")!!)
                                cartList[i].put("gift", promo.getDouble("amount"))
                                cartList[i].put("discount", offerList[i].getDouble("discount"))
                                // Example: an amount of 7 on a price of 5 leaves -2, so the stored
                                // price is removed instead of saving a negative value.
                                price -= promo.getDouble("amount")
                                if (price < 0) {
                                    cartList[i].remove("price")
                                } else {
                                    cartList[i].put("price", price)
                                }
                                continue
                            }
                        }
                    } else if (promo.getList<Any>("companiesExcluded") != null) {
                        if (!promo.getList<Any>("companiesExcluded")!!
                                .contains(cartList[i].getParseObject("companyObj")!!.objectId)
                        ) {
                            validPromo = 1
                            validGift = 1
                            cartList[i].put("promocode", promo.getString("code")!!)
                            cartList[i].put("gift", promo.getDouble("amount"))
                            cartList[i].put("discount", offerList[i].getDouble("discount"))
                            price -= promo.getDouble("amount")
                            if (price < 0) {
                                cartList[i].remove("price")
                            } else {
                                cartList[i].put("price", price)
                            }
                            continue
                        }
                    } else {
                        validPromo = 1
                        validGift = 1
                        cartList[i].put("promocode", promo.getString("code")!!)
                        cartList[i].put("gift", promo.getDouble("amount"))
                        cartList[i].put("discount", offerList[i].getDouble("discount"))
                        price -= promo.getDouble("amount")
                        if (price < 0) {
                            cartList[i].remove("price")
                        } else {
                            cartList[i].put("price", price)
                        }
                        continue
                    }
                }
            }
            // Reached by items that took no promo, including every item after the first one that
            // did, so each keeps its offer discount as its recorded discount.
            cartList[i].put("discount", offerList[i].getDouble("discount"))
        }

        if (validPromo > 0) {
            DorvetiaUtils.showToast(getString(R.string.congratulations_discount_applied), this)
        } else {
            DorvetiaUtils.showToast(getString(R.string.the_promo_code_is_not_applicable_any_of_the_selected_items), this)
        }
        // The total is rebuilt from the gift and discount fields just written, not from the local
        // price values.
        updateCartTotals()
        findViewById<RecyclerView>(R.id.recyclerViewCheckout).adapter?.notifyDataSetChanged()
        // Credit is reloaded because the credit labels depend on the new total.
        presenter.loadUserCredit()
    }

    /**
     * Fills the start, service-start, duration and end labels. Durations are summed per company
     * and the largest company sum is the shown duration. Example: company A with 1.5 h and 0.5 h
     * items sums to 2.0, company B with 1.25 sums to 1.25, so 2 h is shown.
     */
    private fun updateServiceTimes() {
        findViewById<DorvetiaTextView>(R.id.textViewStart).text = DorvetiaUtils.formatTime(selectedTime, selectedMinute)
        // The service-start label always uses minute 50 of the slot hour, whatever selectedMinute
        // is.
        findViewById<DorvetiaTextView>(R.id.textViewServiceStart).text = DorvetiaUtils.formatTime(selectedTime, 50)

        val companyDurations = HashMap<String, Double>()
        var finalTime = 0.0
        for (i in offerList.indices) {
            // Each item's duration comes from the offer field "duration<Service>", keyed the same
            // way as the price field.
            if (companyDurations.containsKey(offerList[i].getParseObject("companyObj")?.objectId)) {
                val time = companyDurations[offerList[i].getParseObject("companyObj")?.objectId]
                val itemName = cartList[i].getList<String>("items")!![0].split("###")[0].capitalize()
                companyDurations[offerList[i].getParseObject("companyObj")?.objectId!!] =
                    time!! + offerList[i].getDouble("duration$itemName")
            } else {
                val companyId = offerList[i].getParseObject("companyObj")?.objectId!!
                val itemName = cartList[i].getList<String>("items")!![0].split("###")[0].capitalize()
                companyDurations[companyId] =
                    offerList[i].getDouble("duration$itemName")
            }
        }
        for (entry in companyDurations.entries) {
            if (finalTime < entry.value) {
                finalTime = entry.value
            }
        }
        // Splits fractional hours: 1.25 gives 1 hour and (0.25 × 60) = 15 minutes.
        val hours = finalTime.toInt()
        val minutes = ((finalTime - hours) * 60).toInt()
        // Non-English text gets its digits converted to Arabic digits; a zero duration leaves the
        // label empty.
        val isEnglish: Boolean = AppConfig.getLanguage() == "en"
        var duration = ""
        if (hours > 0 && minutes > 0) {
            if (isEnglish) {
                duration = hours.toString() + " " + getString(R.string.h) + ", " + minutes + " " + getString(R.string.m)
            } else {
                duration = DorvetiaUtils.toArabicDigits(
                    hours.toString() + " " + getString(R.string.h) + ", " + minutes + " " + getString(
                        R.string.m
                    )
                )
            }
        } else if (hours > 0) {
            if (isEnglish) {
                duration = hours.toString() + " " + getString(R.string.h)
            } else {
                duration = DorvetiaUtils.toArabicDigits(hours.toString() + " " + getString(R.string.h))
            }
        } else if (minutes > 0) {
            if (isEnglish) {
                duration = minutes.toString() + " " + getString(R.string.m)
            } else {
                duration = DorvetiaUtils.toArabicDigits(minutes.toString() + " " + getString(R.string.m))
            }
        }
        findViewById<DorvetiaTextView>(R.id.textViewServiceDuration).text = duration
        // The end hour adds one hour past the whole hours: a slot of 10 with 1.25 h shows 12 with
        // 15 minutes.
        findViewById<DorvetiaTextView>(R.id.textViewServiceEnd).text = DorvetiaUtils.formatTime(selectedTime + hours + 1, minutes)
    }

    /**
     * Recomputes cartTotal and cashAllowed from both lists and updates the payment controls. Per
     * item the precedence is offer discounts, else a positive gift floored at zero, else the
     * item's own discount field, and each extra adds its listed price.
     */
    private fun updateCartTotals() {
        cartTotal = 0.0
        cashAllowed = true
        for (i in cartList.indices) {
            val itemName = cartList[i].getList<String>("items")!![0].split("###")[0].capitalize()
            val itemPrice = offerList[i].getDouble("price$itemName")
            var price = itemPrice + DorvetiaUtils.extraCharge(offerList[i].getParseObject("companyObj")?.fetchIfNeeded())

            // Example: a price of 6.0 with a gift of 7.0 and no offer discount contributes 0.0,
            // not -1.0.
            if (offerList[i].getDouble("discountSP") > 0 || offerList[i].getDouble("discount") > 0) {
                price *= 1 - offerList[i].getDouble("discountSP")
                price *= 1 - offerList[i].getDouble("discount")
            } else if (cartList[i].has("gift") && cartList[i].getDouble("gift") > 0) {
                price -= cartList[i].getDouble("gift")
                if (price < 0) {
                    price = 0.0
                }
            } else {
                price *= 1 - cartList[i].getDouble("discount")
            }

            cartTotal += price

            if (cartList[i].has("extras")) {
                if (cartList[i].getList<String>("extras")!!.size > 0) {
                    for (extra in cartList[i].getList<String>("extras")!!) {
                        // Each extra is a "###"-separated string whose fifth field is parsed as
                        // its price; fewer than five fields or a non-number there throws.
                        val parts = extra.split("###")
                        cartTotal += parts[4].toDouble()
                    }
                }
            }

            cashAllowed = cashAllowed && DorvetiaUtils.isCashPaymentAllowed(offerList[i].getParseObject("companyObj")?.fetchIfNeeded())
        }
        // A free cart hides every payment option but checks the hidden cash button, so placing the
        // order takes the cash path.
        if (cartTotal == 0.0) {
            val cashButton = findViewById<DorvetiaRadioButton>(R.id.checkBoxCash)
            cashButton.visibility = View.GONE
            findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).visibility = View.GONE
            findViewById<DorvetiaRadioButton>(R.id.checkBoxCC).visibility = View.GONE
            findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).visibility = View.GONE
            cashButton.isChecked = true
            findViewById<DorvetiaTextView>(R.id.buttonOrder).text = getString(R.string.place_free_order)
        } else {
            findViewById<DorvetiaTextView>(R.id.buttonOrder).text = getString(R.string.place_order)
        }
        // When any company refuses cash, the card option is checked for the user.
        if (!cashAllowed) {
            findViewById<DorvetiaRadioButton>(R.id.checkBoxCC).isChecked = true
        }
        findViewById<DorvetiaTextView>(R.id.textViewCartTotal).text = DorvetiaUtils.formatPrice(cartTotal, this)
    }

    /**
     * Hands the paid order to the presenter. The new list holds the same item objects, so clearing
     * the shared lists right after does not empty what the presenter received.
     */
    private fun placeOrderWithPayment(paymentType: String, transactionType: String, transactionId: String, creditUsed: Double?) {
        showProgressDialog()
        val orderedList = java.util.ArrayList<ParseObject>()
        orderedList.addAll(cartList)
        presenter.placeOrder(paymentType, transactionType, transactionId, orderedList, cartTotal, creditUsed)
        cartList.clear()
        offerList.clear()
    }

    /**
     * Builds the list and labels and wires every click handler; it runs from onCreate and again
     * after an address is added, creating a fresh adapter over the shared lists each time.
     */
    private fun setupViews() {

        val cartRecyclerView = findViewById<RecyclerView>(R.id.recyclerViewCheckout)
        cartRecyclerView.layoutManager = LinearLayoutManager(this)
        val cartAdapter = CheckoutAdapter(cartList, offerList, this)
        cartRecyclerView.adapter = cartAdapter
        cartRecyclerView.isNestedScrollingEnabled = false

        findViewById<DorvetiaTextView>(R.id.textViewDate).text = DorvetiaUtils.fullDateFormat().format(selectedDate)

        updateServiceTimes()
        //region select_address
        if (AppConfig.getAddress() == null && AppConfig.selectedArea() != null) {
            val txtDelAddress = findViewById<DorvetiaTextView>(R.id.textViewLocation)
            val area = AppConfig.selectedArea()!!
            txtDelAddress.text =
                if (AppConfig.getLanguage() == "en") {
                    area.getString("areaNameEn") + getString(R.string.add_address)
                } else {
                    area.getString("areaNameAr") + getString(R.string.add_address)
                }
            findViewById<DorvetiaTextView>(R.id.textViewLocation).setTextColor(ContextCompat.getColor(this, R.color.orange))
        }
        //endregion

        findViewById<LinearLayout>(R.id.layoutLocation).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                // The map opens when an address exists or no area is chosen; only the case of an
                // area without an address asks for an address type.
                if (AppConfig.getAddress() != null || AppConfig.selectedArea() == null) {
                    val intent = Intent(this, MapActivity::class.java)
                    intent.putExtra("AREA", AppConfig.selectedArea())
                    val address = AppConfig.getAddress()
                    // Starts the map at the address location, falling back to the area's location;
                    // the result under mapRequestCode moves the saved address.
                    val latitude: Any? = address?.getParseGeoPoint("location")?.latitude ?: run {
                        AppConfig.selectedArea()?.getParseGeoPoint("location")?.latitude
                    }
                    val longitude: Any? = address?.getParseGeoPoint("location")?.longitude ?: run {
                        AppConfig.selectedArea()?.getParseGeoPoint("location")?.longitude
                    }
                    intent.putExtra("LAT", latitude.toString())
                    intent.putExtra("LONG", longitude.toString())
                    startActivityForResult(intent, AppConfig.mapRequestCode())

                } else {
                    openAddressDialog()
                }
            }
            lastClickTime = SystemClock.elapsedRealtime()
        }

        findViewById<CardView>(R.id.cardViewAddMore).setOnClickListener {
            // The flag is raised before finishing so the shared state records why the screen
            // closed.
            isFinishRequested = true
            finish()
        }

        findViewById<ConstraintLayout>(R.id.layoutPromocode).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                openPromoDialog()
            }
            lastClickTime = SystemClock.elapsedRealtime()
        }


        // Closes the screen during setup when the slot has already passed; finish() has been
        // called by then, so the result is not needed.
        closeIfSlotPassed()

        // Any payment option change reloads credit, which re-runs onCreditLoaded and relays the
        // balance text.
        findViewById<RadioGroup>(R.id.radioGroupPayment).setOnCheckedChangeListener { group, checkedId ->
            presenter.loadUserCredit()
        }

        //region place_order_btn
        findViewById<CardView>(R.id.cardViewPlaceOrder).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                if (AppConfig.getAddress() == null) {
                    openAddressDialog()
                } else {
                    if (ParseUser.getCurrentUser().getString("phonelocal") == null
                        || ParseUser.getCurrentUser().getString("phonecode") == null
                    ) {
                        val intent = Intent(this, ChangeMobileActivity::class.java)
                        startActivity(intent)
                    } else {
                        if (findViewById<DorvetiaRadioButton>(R.id.checkBoxCash).isChecked) {
                            // Cash refused by a company only shows an information dialog; nothing
                            // is ordered.
                            if (!cashAllowed) {
                                DorvetiaUtils.showConfirmDialog(
                                    this,
                                    getString(R.string.cash_payment_is_disabled_by_the_selected_vendor),
                                    getString(R.string.please_choose_card_payment_to_proceed_on),
                                    getString(R.string.ok),
                                    "",
                                    null
                                )
                            } else {
                                DorvetiaUtils.showConfirmDialog(
                                    this,
                                    getString(R.string.place_order),
                                    getString(R.string.cash_payment_selected_would_you_like_to_place_order_now),
                                    getString(R.string.place_order),
                                    getString(android.R.string.cancel),
                                    object : DialogCallback {
                                        override fun onConfirm() {
                                            // The slot is checked again on confirm because time
                                            // may have passed while the dialog was open.
                                            if (!closeIfSlotPassed()) {
                                                showProgressDialog()
                                                val orderedList = java.util.ArrayList<ParseObject>()
                                                orderedList.addAll(cartList)
                                                presenter.placeOrder("cash", "cod", "", orderedList, cartTotal, null)
                                                cartList.clear()
                                                offerList.clear()
                                            }
                                        }
                                    })
                            }
                        } else if (findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).isChecked && creditBalance >= cartTotal) {
                            DorvetiaUtils.showConfirmDialog(
                                this,
                                getString(R.string.place_order),
                                String.format(
                                    getString(R.string.you_have_credit_would_you_like_to_place_order_now),
                                    DorvetiaUtils.formatPrice(creditBalance, this)
                                ),
                                getString(R.string.place_order),
                                getString(android.R.string.cancel),
                                object : DialogCallback {
                                    override fun onConfirm() {
                                        if (!closeIfSlotPassed()) {
                                            showProgressDialog()
                                            val orderedList = java.util.ArrayList<ParseObject>()
                                            orderedList.addAll(cartList)
                                            presenter.payWithCredit(
                                                AppConfig.paymentTypeCard(),
                                                "cc",
                                                "PrePay",
                                                orderedList,
                                                cartTotal
                                            )
                                            cartList.clear()
                                            offerList.clear()
                                        }

                                    }
                                })
                        } else if (findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).isChecked && creditBalance != 0.0) {
                            if(!closeIfSlotPassed()) {
                                showProgressDialog()
                                DorvetiaUtils.fetchConfig(object : ConfigFetchCallback {
                                    override fun onConfigLoaded(config: ParseConfig) {
                                        startGatewayPayment(config, cartTotal - creditBalance)
                                    }

                                    override fun onConfigFailed() {
                                        showMessageRes(R.string.payment_failed)
                                    }
                                })
                            }
                        } else if (findViewById<DorvetiaRadioButton>(R.id.checkBoxCC).isChecked) {
                            if(!closeIfSlotPassed()) {
                                showProgressDialog()
                                DorvetiaUtils.fetchConfig(object : ConfigFetchCallback {
                                    override fun onConfigLoaded(config: ParseConfig) {
                                        startGatewayPayment(config, cartTotal)
                                    }

                                    override fun onConfigFailed() {
                                        showMessageRes(R.string.payment_failed)
                                    }
                                })
                            }
                        }
                    }
                }
            }
            lastClickTime = SystemClock.elapsedRealtime()
        }
        //endregion

        //region terms_and_conditions
        findViewById<DorvetiaTextView>(R.id.textViewTerms).setOnClickListener {
            // Reads the terms URL from the remote config in the current language; a config error
            // opens nothing.
            ParseConfig.getInBackground(object : ConfigCallback {
                override fun done(config: ParseConfig, e: ParseException?) {
                    if (e == null) {
                        if (AppConfig.getLanguage() == "en") {
                            DorvetiaUtils.openUrl(this@CheckoutActivity, config.getString("termsAndConditionsEn")!!)
                        } else {
                            DorvetiaUtils.openUrl(this@CheckoutActivity, config.getString("termsAndConditionsAr")!!)
                        }
                    }
                }
            })
        }
        //endregion
    }

    /**
     * Saves the country's gateway name in preferences, then starts payment only when the
     * lower-case country code is listed in onlinePaymentAllowed; a listed country is routed by
     * comparing the config gateway name with the known gateway names.
     */
    private fun startGatewayPayment(config: ParseConfig, amount: Double){
        getPreferences()?.putString(
            AppConfig.PrefKeys.paymentGatewayKey(),
            config.getString("androidPaymentGateway_" + AppConfig.countryCode())
        )

        //region onlinePaymentAllowed
        val onlinePaymentAllowed = config.getList<String>("onlinePaymentAllowed")

        if (!onlinePaymentAllowed!!.contains(AppConfig.countryCode().toLowerCase())){
            showOnlinePaymentAlert()
        }else{
            when (config.getString("androidPaymentGateway_" + AppConfig.countryCode())) {
                AppConfig.gatewayOnline() -> {
                    // The live cartList is passed here, not a copy; Knet uses the "knet" type and
                    // every other gateway "cc".
                    presenter.startOnlinePayment(amount, "cc", cartList)
                }
                AppConfig.gatewayPayfort() -> {
                    presenter.startPayfortPayment(amount, "cc", cartList)
                }
                AppConfig.gatewayKnet() -> {
                    presenter.startKnetPayment(amount, "knet", cartList)
                }
                AppConfig.gatewayFawry() -> {
                    presenter.startOtherPayment(amount, "cc", cartList)
                }
            }
        }
        //endregion

    }

    /**
     * Closes the progress dialog opened before the config fetch and tells the user online payment
     * is not available.
     */
    fun showOnlinePaymentAlert() {
        dismissProgressDialog()
        DorvetiaUtils.showConfirmDialog(
            this,
            getString(R.string.alert),
            getString(R.string.online_payment_message),
            getString(R.string.ok),
            "",
            null
        )
    }


    /**
     * Adapter callback for a deleted row: removes the same index from both lists, ignoring an
     * out-of-range index, and leaves the screen when the cart is empty.
     */
    override fun onItemRemoved(position: Int) {
        DorvetiaUtils.onCartUpdated()
        try {
            cartList.removeAt(position)
            offerList.removeAt(position)
        } catch (e: Exception) {
        }
        findViewById<RecyclerView>(R.id.recyclerViewCheckout).adapter?.notifyDataSetChanged()
        if (cartList.size <= 0) {
            finish()
        } else {
            updateCartTotals()
        }
        // Also raised here, so a removal counts as a cart change in the shared flag.
        isOrderPlaced = true
        // The total changed, so the credit option and the service times are refreshed too.
        presenter.loadUserCredit()
        updateServiceTimes()

    }

    /**
     * Drops cart items whose company has no capacity for the chosen slot or the following hours.
     * An item with serviceTimeMin checks hours selectedTime+1 to selectedTime+slots inclusive; one
     * with serviceDuration over 1 stops one hour earlier. Example: slot 9 with 2 slots checks 10
     * and 11 in the first case, only 10 in the second.
     */
    override fun onTimeSlotsLoaded(timeSlots: ArrayList<TimeSlot>) {
        // The size before any removal decides whether a caught exception is worth a full rerun.
        val cartSize = cartList.size
        try {
            for (timeSlot in timeSlots) {
                for (j in cartList.indices) {
                    if (timeSlot.companyObj == cartList[j].getParseObject("companyObj")?.objectId) {
                        // A zero capacity at the slot hour itself removes the item at once; a
                        // missing hour key throws and lands in the outer catch.
                        if (timeSlot.capacity[selectedTime]!!.toInt() > 0) {
                            if (cartList[j].getInt("serviceTimeMin") > 0) {
                                for (k in selectedTime + 1..selectedTime + offerList[j].getInt("slots")) {
                                    if (timeSlot.capacity[k]!!.toInt() <= 0) {
                                        try {
                                            cartList.removeAt(j)
                                            offerList.removeAt(j)
                                            DorvetiaUtils.onCartUpdated()
                                            DorvetiaUtils.showToast(getString(R.string.this_slot_is_already_booked), this)
                                            if (cartList.size <= 0) {
                                                finish()
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                        // Leaves only the hour loop; the item loop goes on with
                                        // indices that have shifted after the removal.
                                        break
                                    }
                                }
                            } else if (cartList[j].getInt("serviceDuration") > 1) {
                                for (k in selectedTime + 1 until selectedTime + offerList[j].getInt("slots")) {
                                    if (timeSlot.capacity[k]!!.toInt() <= 0) {
                                        try {
                                            cartList.removeAt(j)
                                            offerList.removeAt(j)
                                            DorvetiaUtils.onCartUpdated()
                                            DorvetiaUtils.showToast(getString(R.string.this_slot_is_already_booked), this)
                                            if (cartList.size <= 0) {
                                                finish()
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                        break
                                    }
                                }
                            }
                        } else {
                            try {
                                cartList.removeAt(j)
                                offerList.removeAt(j)
                                DorvetiaUtils.onCartUpdated()
                                DorvetiaUtils.showToast(getString(R.string.this_slot_is_already_booked), this)
                                if (cartList.size <= 0) {
                                    finish()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Removed items shift the cart indices; run the whole check again. Without a removal
            // the same exception would only come back.
            if (cartList.size < cartSize) onTimeSlotsLoaded(timeSlots)
        }
        // Totals and the list are refreshed after the checks, whether or not anything was removed.
        updateCartTotals()
        findViewById<RecyclerView>(R.id.recyclerViewCheckout).adapter?.notifyDataSetChanged()
    }



    /**
     * Error and info path for the presenter: the progress dialog is closed first so the toast is
     * not left behind a spinner.
     */
    override fun showMessage(message: String) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(message, this)
    }

    override fun showMessageRes(messageRes: Int) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(getString(messageRes), this)
    }

    /**
     * Shows the charity icon and opens its page in the current language when tapped.
     */
    override fun onCharityLoaded(charityObject: ParseObject) {
        findViewById<AppCompatImageView>(R.id.imageViewCharityIcon).visibility = View.VISIBLE
        Picasso.get().load(charityObject.getParseFile("icon")?.url).into(findViewById<AppCompatImageView>(R.id.imageViewCharityIcon))
        findViewById<AppCompatImageView>(R.id.imageViewCharityIcon).setOnClickListener {
            val url = if (AppConfig.getLanguage() == "en") {
                charityObject.getString("urlEn")!!
            } else {
                charityObject.getString("urlAr")!!
            }
            DorvetiaUtils.openUrl(this, url)
        }
    }

    /**
     * Final step of every payment route: clears the cart, marks the order placed and finishes,
     * then chooses where to go. finish() does not end this method, so the navigation below still
     * runs.
     */
    override fun onOrderPlaced(order: ParseObject) {
        dismissProgressDialog()
        cartList.clear()
        offerList.clear()
        DorvetiaUtils.showToast(getString(R.string.your_order_is_successfully_placed), this)
        isOrderPlaced = true
        setResult(RESULT_OK)
        finish()
        // A reorder restarts the home screen in a fresh task.
        if (intent.hasExtra("REORDER")) {
            if (intent.getBooleanExtra("REORDER", false)) {
                val intent = Intent(this, HomeActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("FROM", "CHECKOUT")
                startActivity(intent)
            }
        }
        // A business user whose company status is active (the default when unset) goes to the
        // dashboard in a fresh task and skips the order detail.
        if (ParseUser.getCurrentUser().getString("userType") == "b" && ParseUser.getCurrentUser().getParseObject("companyObj") != null) {
            val preferences = getPreferences()
            if (preferences?.getString(AppConfig.PrefKeys.companyStatusKey(), "active") == "active") {
                val intent = Intent(this, BusinessDashboardActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                return
            }
        }
        // Otherwise the order detail opens and the share screen is started after it, so it comes
        // up on top.
        val intent = Intent(this, OrderDetailActivity::class.java).putExtra("DATA", order)
        startActivity(intent)
        startActivity(Intent(this, ShareActivity::class.java))

    }

    /**
     * Remembers which row is being edited and opens vehicle selection filtered by the raw service
     * name (the text before "###", not capitalized).
     */
    override fun openVehicleSelection(position: Int, parseObject: ParseObject) {
        editingPosition = position
        editingItem = parseObject

        val intent = Intent(this, VehicleMakeActivity::class.java)
        startActivityForResult(
            intent.putExtra(
                "VEHICLE_TYPE",
                parseObject.getList<String>("items")!![0].split("###")[0]
            ),
            AppConfig.addVehicleRequestCode
        )
    }

    /**
     * Keeps the gateway transaction so onActivityResult can mark it, then opens the payment page
     * under the Knet request code.
     */
    override fun onPaymentUrlReceived(paymentURL: String, transaction: ParseObject, total: Double) {
        this@CheckoutActivity.transaction = transaction
        dismissProgressDialog()
        presenter.onPaymentStarted()
        val intent = Intent(this@CheckoutActivity, KnetActivity::class.java)
            .putExtra("URL", paymentURL)
            .putExtra("IS_FROM", "CHECKOUT")
            .putExtra("PRICE", total)
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivityForResult(intent, AppConfig.getKnetRequestCode())

    }

    /**
     * Codes with isRedeemAllowed are redeemed through the presenter; other codes are described and
     * only applied to the cart after the user confirms.
     */
    override fun onPromoCodeReceived(promoCode: ParseObject) {
        if (promoCode.getBoolean("isRedeemAllowed")) {
            presenter.redeemPromoCode(promoCode)
        } else {
            dismissProgressDialog()
            val description: String
            if (promoCode.getString("type") == "discount") {
                // The percentage is the fraction times 100 as a Double, so 0.15 is shown as
                // "15.0%".
                description = String.format(
                    getString(R.string.congratulation_gives_you_off_would_you_like_to_continue),
                    promoCode.getString("code"),
                    (promoCode.getDouble("discount") * 100).toString() + "%"
                )
            } else {
                description = String.format(
                    getString(R.string.congratulation_gives_you_off_would_you_like_to_continue_gift),
                    promoCode.getString("code"),
                    DorvetiaUtils.formatPrice(promoCode.getDouble("amount"), this)
                )
            }

            DorvetiaUtils.showConfirmDialog(
                this,
                getString(R.string.promo_code_applied),
                description,
                getString(R.string.yes_apply_discount),
                getString(android.R.string.cancel),
                object : DialogCallback {
                    override fun onConfirm() {

                        applyPromoToCart(promoCode)
                    }
                })
        }

    }

    /**
     * Shows or hides the credit option for the current total. A balance below the total shows what
     * remains to pay, e.g. 5 of credit on 12 shows 7; a balance that covers the total relabels the
     * option; no balance or a free cart hides it.
     */
    override fun onCreditLoaded(parseObject: ParseObject) {

        val creditKey = AppConfig.creditKey()
        creditBalance = parseObject.getDouble(creditKey)
        if (creditBalance > 0 && cartTotal > creditBalance && cartTotal != 0.0) {
            findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).visibility = View.VISIBLE
            findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).visibility = View.VISIBLE
            (findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                (DorvetiaUtils.dpToPx(20.0f, this).toInt()) * -1
            findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).text = String.format(
                getString(R.string.credit_available_pay_only),
                DorvetiaUtils.formatPrice(creditBalance, this),
                DorvetiaUtils.formatPrice((cartTotal - creditBalance), this)
            )
        } else if (creditBalance > 0 && cartTotal != 0.0) {
            findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).visibility = View.VISIBLE
            findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).visibility = View.VISIBLE
            (findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                (DorvetiaUtils.dpToPx(15.0f, this).toInt()) * -1
            findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).text = getString(R.string.use_credit_available)
            findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).text = String.format(
                getString(R.string.credit_available),
                DorvetiaUtils.formatPrice(parseObject.getDouble(AppConfig.creditKey()), this)
            )
        } else {
            findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).visibility = View.GONE
            findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).visibility = View.GONE
        }

    }

    /**
     * Reports the credited amount and reloads credit so the payment options reflect the new
     * balance.
     */
    override fun onCreditAdded(amount: Double) {
        dismissProgressDialog()

        DorvetiaUtils.showToast(String.format(getString(R.string.your_account_has_been_credited), DorvetiaUtils.formatPrice(amount, this)), this)


        presenter.loadUserCredit()
    }

    /**
     * Dispatches each returning screen by request code and result; unmatched combinations are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == AppConfig.addAddressRequestCode() && resultCode == RESULT_OK) {
            // Views are rebuilt first, then the returned address is attached to every cart item.
            setupViews()
            for (item in cartList) {
                if (data?.getParcelableExtra<ParseObject>("ADDRESS") != null) {
                    item.put("addressObj", data.getParcelableExtra<ParseObject>("ADDRESS")!!)
                }
            }
        } else if (requestCode == AppConfig.mapRequestCode() && resultCode == RESULT_OK) {
            // A missing coordinate defaults to 0.0; the saved address gets the new point and is
            // saved in the background.
            val latitude = data!!.getDoubleExtra("LAT", 0.0)
            val longitude = data.getDoubleExtra("LONG", 0.0)
            AppConfig.getAddress()?.put("location", ParseGeoPoint(latitude, longitude))
            AppConfig.getAddress()?.saveInBackground()
        } else if (requestCode == AppConfig.getKnetRequestCode() && resultCode == RESULT_OK) {
            // The gateway's ID becomes the order's transaction reference; the credit balance is
            // passed only when the credit option is checked.
            val payfortId = data!!.getStringExtra("ID")!!
            if (findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).isChecked) {
                placeOrderWithPayment(AppConfig.paymentTypeCard(), "cc", payfortId, creditBalance)
            } else {
                placeOrderWithPayment(AppConfig.paymentTypeCard(), "cc", payfortId, null)
            }
            transaction?.put("status", "success")
            transaction?.saveInBackground()

        } else if (requestCode == AppConfig.getPaymentRequestCode() && resultCode == RESULT_OK) {
            val payfortId = data!!.getStringExtra("ID")!!
            // This gateway result always passes the credit balance along with the order.
            placeOrderWithPayment(AppConfig.paymentTypeCard(), "cc", payfortId, creditBalance)
            transaction?.put("status", "success")
            transaction?.saveInBackground()
        } else if ((requestCode == AppConfig.getKnetRequestCode() || requestCode == AppConfig.getPaymentRequestCode()) && resultCode == RESULT_CANCELED) {
            transaction?.put("status", "failed")
            transaction?.saveInBackground()
        } else if (requestCode == AppConfig.addVehicleRequestCode && resultCode == RESULT_OK) {
            // Stores the chosen vehicle on the edited item, saves it and puts it back at its
            // remembered index.
            editingItem?.put("vehicleObj", data!!.getParcelableExtra<ParseObject>("VEHICLE")!!)
            editingItem?.saveInBackground()
            cartList[editingPosition] = editingItem!!
            (findViewById<RecyclerView>(R.id.recyclerViewCheckout)).adapter?.notifyDataSetChanged()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Hour and minute of the slot; -1 marks a missing hour.
        selectedTime = intent.getIntExtra("SELECTED_TIME",-1)
        selectedMinute = intent.getIntExtra("SELECTED_MINUTE",0 )
        // Builds the slot date from the DATE extra without whitespace, a space, and the start of
        // the English slot label (the part before "-", whitespace removed), parsed with
        // dateFormatyyyyMMddhhaa.
        selectedDate = DorvetiaUtils.dateFormatyyyyMMddhhaa.parse(intent.getStringExtra("DATE")!!.replace("\\s".toRegex(), "") +
            " " +
            DorvetiaUtils.getTimeSlotText(
                intent.getIntExtra("SELECTED_TIME", -1),"en"
            ).split("-")[0].replace("\\s".toRegex(), "")
        )!!

        // Appended to the shared lists, so items left from an earlier checkout stay ahead of this
        // one.
        if(intent.hasExtra("CART")){
            cartList.add(intent.getParcelableExtra<ParseObject>("CART")!!)
        }

        if(intent.hasExtra("OFFER")){
            offerList.add(intent.getParcelableExtra<ParseObject>("OFFER")!!)
        }
        setupViews()
        animateTruck()
        (findViewById<RecyclerView>(R.id.recyclerViewCheckout)).adapter?.notifyDataSetChanged()
        // Slot checking runs with the cart as built so far; its answer may remove items through
        // onTimeSlotsLoaded.
        presenter.loadTimeSlots(intent.getStringExtra("DATE")!!, cartList)
        presenter.loadCharity()
        updateCartTotals()


        //region service_cod_validation
        if (ParseUser.getCurrentUser().getString("userType") == "b" && ParseUser.getCurrentUser()
                .getParseObject("companyObj") != null
        ) {
            val preferences = getPreferences()
            if (preferences?.getString(AppConfig.PrefKeys.companyStatusKey(), "active") == "active") {
                // The listener is removed before checking cash so the change does not trigger a
                // credit load; business users with an active company can only pay cash and cannot
                // enter a promo code.
                findViewById<RadioGroup>(R.id.radioGroupPayment).setOnCheckedChangeListener(null)
                findViewById<DorvetiaRadioButton>(R.id.checkBoxCash).isChecked = true
                findViewById<DorvetiaRadioButton>(R.id.checkBoxCC).visibility = View.GONE
                findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.layoutPromocode).visibility = View.GONE
            } else {
                presenter.loadUserCredit()
            }
        } else {
            presenter.loadUserCredit()
        }
        //endregion service_cod_validation

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up button behaves like the back button.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * On every return to the screen the address label is refreshed in the saved language; without
     * an address the address-type dialog opens again.
     */
    override fun onResume() {
        super.onResume()
        if (AppConfig.getAddress() != null) {
            findViewById<DorvetiaTextView>(R.id.textViewLocation).text = DorvetiaUtils.formatAddress(
                AppConfig.getAddress()!!, getPreferences()!!.getString(AppConfig.PrefKeys.languageKey(), "en")!!
            )
            findViewById<DorvetiaTextView>(R.id.textViewLocation).setTextColor(Color.BLACK)
        } else {
            openAddressDialog()
        }
    }

    /**
     * Read-only access to the presenter and the current payment state for other classes.
     */
    fun getPresenter(): CheckoutPresenter {
        return presenter
    }

    fun isCashAllowed(): Boolean {
        return cashAllowed
    }

    fun getCreditBalance(): Double {
        return creditBalance
    }

    fun getCartTotal(): Double {
        return cartTotal
    }
}
