/*
 * Shows the store cart and turns it into an order. The cart is a shared `StoreOrder` ParseObject
 * in the companion object, and its "items" list holds one "###"-separated string per line. Prices
 * come from those strings: `subtotal` is the sum of all lines, and the cart's "price" is that sum
 * less any promo code. `onCreate` adds an optional incoming item, sets the delivery charge, fills
 * the list, wires the click handlers and starts the presenter. The presenter's results come back
 * through the `StoreCartView` methods, and `CartItemsAdapter` edits come back through the
 * `CartCallback` methods. Delivery, promo, credit and payment-gateway choices all read `AppConfig`
 * and `ParseConfig` values.
 */
package com.dorvetia.dorvetia2.views.store.cart

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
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
import com.dorvetia.dorvetia2.views.profile.changemobilenumber.ChangeMobileActivity
import com.dorvetia.dorvetia2.views.store.details.StoreDetailActivity
import com.parse.ConfigCallback
import com.parse.ParseConfig
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseUser

/**
 * Acts as the view for `StoreCartPresenter` and as the callback target for the cart list adapter.
 * It keeps per-screen money state in its fields, while the cart itself lives in the companion
 * object.
 */
class StoreCartActivity : BaseActivity(), StoreCartView, CartCallback {

    /**
     * Set by `openPaymentGateway` and marked "success" after a card payment returns OK. It is
     * `lateinit`, so reading it before a gateway was opened throws.
     */
    lateinit var transaction : ParseObject
    /**
     * The charge added to the cart "price" for the shown total and for `totalPrice`. It is set by
     * `updateDeliveryCharge`, by a free-delivery code and by promo removal.
     */
    var deliveryCharge : Double = 0.0
    /**
     * The user's credit as loaded in `onCreditLoaded`. It stays 0 until then, so neither credit
     * branch of place-order can be taken before it loads.
     */
    var credit : Double = 0.0
    /**
     * Cart price plus `deliveryCharge`. It is recomputed on each place-order tap and in
     * `onCreditLoaded`.
     */
    var totalPrice : Double = 0.0
    /**
     * The sum of every line after its own discount and before any promo code. Promo, removal and
     * quantity math use it as the baseline, so it must be current before those run.
     */
    var subtotal = 0.0
    /**
     * Shared by the promo, address and place-order handlers. A tap within 1000 ms of the previous
     * tap on any of them is ignored, and every tap resets it, even an ignored one.
     */
    private var lastClickTime: Long = 0

    /**
     * Built with this activity as its view, so its results arrive through the overridden view
     * methods below.
     */
    val presenter = StoreCartPresenter(this)

    companion object {
        // Shared across instances and kept after the screen closes. It is replaced with a fresh
        // `StoreOrder` only after an order is placed or the last item is removed.
        var cart : ParseObject = ParseObject("StoreOrder")
        // Product objects whose `objectId` matches field 0 of an item string. `removeCartItem`
        // drops entries by that id, and it is passed along with the cart when an order is placed.
        val cartItems: ArrayList<ParseObject> = ArrayList()
    }

    /**
     * Promo entry dialog. Apply does nothing while the field is empty. Otherwise it closes the
     * dialog, shows progress and asks the presenter to look the code up, and the answer returns in
     * `onPromoCodeReceived`.
     */
    private fun showPromoDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_promo_code)

        dialog.findViewById<DorvetiaTextView>(R.id.textViewApply).setOnClickListener {
            if (dialog.findViewById<DorvetiaEditText>(R.id.editTextPromoCode).text.toString().isNotEmpty()) {
                dialog.dismiss()
                showProgressDialog()
                presenter.applyPromo(dialog.findViewById<DorvetiaEditText>(R.id.editTextPromoCode).text.toString())
            }
        }

        dialog.findViewById<DorvetiaTextView>(R.id.textViewCancel).setOnClickListener {
            dialog.dismiss()
        }

        // The keyboard is forced open at the end of this method, so dismissing the dialog toggles
        // it again.
        dialog.setOnDismissListener {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        }
        dialog.show()
        // Applied after `show()` so that the dialog fills the screen's width and wraps its height.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<DorvetiaEditText>(R.id.editTextPromoCode).requestFocus()

        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * Rebuilds `subtotal` from the cart lines. For example, quantity 2, unit price 5.0 and
     * discount 0.1 give 5.0 × 0.9 × 2 = 9.0. It is reset to 0 first. A missing list or an
     * unparsable line ends the loop silently and keeps the sum reached so far.
     */
    private fun recalculateSubtotal() {
        subtotal = 0.0
        try {
            // Item fields are separated by "###": index 4 is the quantity, 5 the unit price and 6 the discount rate
            for (product in cart.getList<String>("items")!!) {
                subtotal += (product.split("###")[5].toDouble() * (1.0 - product.split("###")[6].toDouble()) * product.split("###")[4].toDouble())
            }
        } catch (e: Exception) {

        }
    }

    /**
     * The "subtotal" label shows the cart price, which already has any promo taken off, and the
     * total adds `deliveryCharge`. The promo label is only set here when a code is present; it is
     * reset in the promo click handler.
     */
    private fun updatePriceViews() {

        findViewById<DorvetiaTextView>(R.id.textViewSubTotal).text = DorvetiaUtils.formatPrice(cart.getDouble("price"),this)
        findViewById<DorvetiaTextView>(R.id.textViewTotal).text = DorvetiaUtils.formatPrice(cart.getDouble("price") + deliveryCharge,this)
        if (cart.getString("promocode").isNullOrEmpty().not()) {
            findViewById<DorvetiaTextView>(R.id.textViewPromocode).text = String.format(getString(R.string.cancel_code), cart.getString("promocode"))
            findViewById<DorvetiaTextView>(R.id.textViewPromocode).setTextColor(ContextCompat.getColor(this, R.color.red))
        }
    }

    /**
     * Applies a confirmed code to the shared cart. A free-delivery code zeroes the delivery charge
     * and leaves the price unchanged. Other codes look for the first line without its own discount
     * whose amount (unit price × quantity) falls in the code's range. A discount code takes its
     * rate of that line off `subtotal`: subtotal 30 with a 20 line at rate 0.1 gives price 28. A
     * gift code takes its fixed amount off `subtotal`. Any other type never applies.
     */
    private fun applyPromoCode(promo: ParseObject) {
        var isApplied = false
        if(promo.getString("type") == "freedelivery") {
            isApplied = true
            deliveryCharge = 0.0
            cart.put("promocode", promo.getString("code")!!)
            cart.put("deliveryCharge", deliveryCharge)
            cart.saveInBackground()
            findViewById<DorvetiaTextView>(R.id.textViewFreeDelivery).text = getString(R.string.the_delivery_is_free_of_charge)
            findViewById<DorvetiaTextView>(R.id.textViewFreeDelivery).setTextColor(ContextCompat.getColor(this, R.color.orange))
            findViewById<DorvetiaTextView>(R.id.textViewDelivery).text = ""
        } else {
            for (product in cart.getList<String>("items")!!) {

                if(product.split("###")[6].toDouble() == 0.0) {
                    val productSubTotal = product.split("###")[5].toDouble() * product.split("###")[4].toDouble()
                    // A missing "maximumPrice" means the range has no upper bound.
                    if (productSubTotal >= promo.getDouble("minimumPrice") && (promo.containsKey("maximumPrice").not() || productSubTotal <= promo.getDouble("maximumPrice"))) {
                        if ("discount" == promo.getString("type")) {
                            isApplied = true
                            cart.put("promocode", promo.getString("code")!!)
                            cart.put("discount", promo.getDouble("discount"))
                            cart.put("price", subtotal - (productSubTotal * promo.getDouble("discount")))
                            cart.saveInBackground()
                            break
                        } else if ("gift" == promo.getString("type")) {
                            isApplied = true
                            cart.put("promocode", promo.getString("code")!!)
                            cart.put("gift", promo.getDouble("amount"))
                            cart.put("price", subtotal - promo.getDouble("amount"))
                            cart.saveInBackground()
                            break
                        }
                    }
                }
            }
        }

        // Only a successful apply refreshes the price labels. The cart is saved in the background
        // before the toast is shown.
        if(isApplied) {
            DorvetiaUtils.showToast(getString(R.string.congratulations_discount_applied), this)
            updatePriceViews()
        } else {
            DorvetiaUtils.showToast(getString(R.string.the_promo_code_is_not_applicable_any_of_the_selected_items),this)
        }
    }

    /**
     * Uses the same per-line formula as `recalculateSubtotal`, but over the list it is given, and
     * it lets parse errors propagate. `updateCartItemQuantity` uses it on the edited list.
     */
    private fun calculateTotal(array: List<String>): Double {
        var amount = 0.0
        for (item in array) {
            amount += (item.split("###")[5].toDouble() * (1.0 - item.split("###")[6].toDouble()) * item.split("###")[4].toDouble())
        }
        return amount
    }

    /**
     * Cash is first hidden from the cached preference, which defaults to false. The remote config
     * list of country codes then decides visibility both ways. A failed fetch keeps the
     * preference-based state. The country code is matched here as is, while the online-payment
     * check lowercases it.
     */
    private fun setupPaymentOptions() {

        val isCashSupported = getPreferences()?.getBoolean("cashPaymentAllowedStore", false)!!
        if(isCashSupported.not()) {
            findViewById<DorvetiaRadioButton>(R.id.checkBoxCash).visibility = View.GONE
        }

        DorvetiaUtils.fetchConfig(object : ConfigFetchCallback {
          override fun onConfigLoaded(config: ParseConfig) {
            val isCODSupportedList = config.getList<String>("cashPaymentAllowedStore")
            val isCODSupported = isCODSupportedList.contains(AppConfig.countryCode())
            if (isCODSupported.not()) {
              findViewById<DorvetiaRadioButton>(R.id.checkBoxCash).visibility = View.GONE
            } else {
              findViewById<DorvetiaRadioButton>(R.id.checkBoxCash).visibility = View.VISIBLE
            }
          }

          override fun onConfigFailed() {
          }
        })
    }

    private fun setupClickListeners() {

        // With no code, this opens the promo dialog. With a code, it removes it: discount and gift
        // go to 0 and the price goes back to `subtotal`. A delivery charge is then worked out from
        // the area: with minimum 10 and price 8 the area charge applies, and at 10 or more
        // delivery is free. `updateDeliveryCharge` then sets the labels and the charge by its own
        // rules before the charge is saved.
        findViewById<FrameLayout>(R.id.fl_promo).setOnClickListener {
            if(SystemClock.elapsedRealtime() - lastClickTime > 1000L) {
                if (cart.getString("promocode").isNullOrEmpty()) {
                    showPromoDialog()
                } else {
                    findViewById<DorvetiaTextView>(R.id.textViewPromocode).text = getString(R.string.promo_code)
                    findViewById<DorvetiaTextView>(R.id.textViewPromocode).setTextColor(ContextCompat.getColor(this, R.color.dorvetia_blue))
                    cart.remove("promocode")
                    cart.put("discount", 0)
                    cart.put("gift", 0)
                    recalculateSubtotal()
                    cart.put("price", subtotal)
                    val minPrice = AppConfig.selectedArea()!!.getDouble("minimumCharge")
                    val price = AppConfig.selectedArea()!!.getDouble("deliveryCharge")
                    findViewById<DorvetiaTextView>(R.id.textViewDelivery).text = DorvetiaUtils.formatPrice(AppConfig.selectedArea()!!.getDouble("deliveryCharge"), this)
                    if (minPrice <= cart.getDouble("price")) {
                        deliveryCharge = 0.0
                    } else {
                        deliveryCharge = price
                    }
                    updateDeliveryCharge()
                    cart.put("deliveryCharge", deliveryCharge)
                    cart.saveInBackground()
                    updatePriceViews()
                }
            }
            lastClickTime = SystemClock.elapsedRealtime()
        }

        findViewById<DorvetiaTextView>(R.id.tv_location_address).setOnClickListener {
            onBackPressed()
        }
        findViewById<CardView>(R.id.img_back).setOnClickListener {
            onBackPressed()
        }

        // Without a saved address but with an area, this asks for an address type. Otherwise it
        // opens the map at the saved address's location, falling back to the area's location, and
        // passes the coordinates as strings. The map result updates the saved address in
        // `onActivityResult`.
        findViewById<LinearLayoutCompat>(R.id.ll_select_address).setOnClickListener {
            if(SystemClock.elapsedRealtime() - lastClickTime > 1000L) {

                if (AppConfig.getAddress() == null && AppConfig.selectedArea() != null) {
                    showAddressTypeDialog()
                } else {
                    val i = Intent(this, MapActivity::class.java)
                    i.putExtra("AREA", AppConfig.selectedArea())
                    if (AppConfig.getAddress()?.getParseGeoPoint("location") != null) {
                        i.putExtra("LAT", AppConfig.getAddress()?.getParseGeoPoint("location")!!.latitude.toString())
                        i.putExtra("LONG", AppConfig.getAddress()?.getParseGeoPoint("location")!!.longitude.toString())
                    } else {
                        i.putExtra("LAT", AppConfig.selectedArea()?.getParseGeoPoint("location")?.latitude.toString())
                        i.putExtra("LONG", AppConfig.selectedArea()?.getParseGeoPoint("location")?.longitude.toString())
                    }
                    startActivityForResult(i, AppConfig.mapRequestCode())
                }

            }
            lastClickTime = SystemClock.elapsedRealtime()
        }

        // Fetches the config on every tap and opens the English terms URL when the language is
        // "en", or the Arabic one otherwise. A fetch error does nothing.
        findViewById<DorvetiaTextView>(R.id.tv_terms).setOnClickListener {
            ParseConfig.getInBackground(ConfigCallback { config, e ->
                if(e == null) {
                    if(AppConfig.getLanguage() == "en") {
                        DorvetiaUtils.openUrl(this, config.getString("termsAndConditionsEn"))
                    } else {
                        DorvetiaUtils.openUrl(this, config.getString("termsAndConditionsAr"))
                    }
                }
            })
        }

        // `totalPrice` and the stored delivery charge are updated before the debounce check, so
        // this also happens on ignored taps. The checks run in order: an address is needed, then a
        // phone number and code, then the payment choice. Cash is confirmed and ordered as COD.
        // Credit that covers the total is ordered from credit. Partial credit sends the remainder
        // to a gateway: with a total of 25 and credit of 10, the gateway is charged 15. A card
        // choice charges the full total. If nothing matches, no action is taken.
        findViewById<CardView>(R.id.cv_place_order).setOnClickListener {
             totalPrice = cart.getDouble("price") + deliveryCharge
            cart.put("deliveryCharge", deliveryCharge)
            if(SystemClock.elapsedRealtime() - lastClickTime > 1000L) {
                if (AppConfig.getAddress() == null) {
                    showAddressTypeDialog()
                } else {
                    if(ParseUser.getCurrentUser().getString("phonelocal") != null && ParseUser.getCurrentUser().getString("phonecode") != null) {
                        if (findViewById<DorvetiaRadioButton>(R.id.checkBoxCash).isChecked) {
                            DorvetiaUtils.showConfirmDialog(this, getString(R.string.place_order), getString(R.string.cash_payment_selected_would_you_like_to_place_order_now), getString(R.string.place_order), getString(android.R.string.cancel), object : DialogCallback {
                                override fun onConfirm() {
                                    showProgressDialog()
                                    presenter.placeOrder(cart, cartItems, "cod", "cash", null)
                                }
                                override fun onCancel() {
                                    super.onConfirm()
                                }
                            })
                        } else if (findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).isChecked && credit >= totalPrice) {
                            DorvetiaUtils.showConfirmDialog(this, getString(R.string.place_order), String.format(getString(R.string.you_have_credit_would_you_like_to_place_order_now), DorvetiaUtils.formatPrice(credit,this)), getString(R.string.place_order), getString(android.R.string.cancel), object : DialogCallback {
                                override fun onConfirm() {
                                    showProgressDialog()
                                    presenter.placeCreditOrder(cart, cartItems, totalPrice)
                                }

                                override fun onCancel() {
                                    super.onConfirm()
                                }
                            })
                        } else if (findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).isChecked && credit != 0.0) {
                            showProgressDialog()
                            // The gateway name for the country is cached in preferences. If the
                            // lowercased country is not in "onlinePaymentAllowedStore", an alert
                            // is shown. Otherwise the gateway name picks which presenter method
                            // charges the remainder.
                            DorvetiaUtils.fetchConfig(object : ConfigFetchCallback {
                              override fun onConfigLoaded(config: ParseConfig) {
                                getPreferences()?.putString(AppConfig.PrefKeys.paymentGatewayKey(), config.getString("androidPaymentGateway_" + AppConfig.countryCode()))

                                val onlinePaymentAllowedStores = config.getList<String>("onlinePaymentAllowedStore")
                                if(!onlinePaymentAllowedStores.contains(AppConfig.countryCode().toLowerCase())) {
                                  showOnlinePaymentAlert()
                                } else {
                                  if (config.getString("androidPaymentGateway_" + AppConfig.countryCode()) == AppConfig.gatewayOnline()) {
                                    presenter.payWithOnlineGateway(totalPrice - credit, cart)
                                  } else if (config.getString("androidPaymentGateway_" + AppConfig.countryCode()) == AppConfig.gatewayPayfort()) {
                                    presenter.payWithPayfort(totalPrice - credit, cart)
                                  } else if (config.getString("androidPaymentGateway_" + AppConfig.countryCode()) == AppConfig.gatewayKnet()) {
                                    presenter.payWithGateway(totalPrice - credit, "knet", cart)
                                  } else if (config.getString("androidPaymentGateway_" + AppConfig.countryCode()) == AppConfig.gatewayFawry()) {
                                    presenter.payWithFawry(totalPrice - credit, cart)
                                  }
                                }

                              }

                              // `showMessageResId` also dismisses the progress dialog shown before
                              // the fetch.
                              override fun onConfigFailed() {
                                showMessageResId(R.string.payment_failed)
                              }
                            })
                        } else if (findViewById<DorvetiaRadioButton>(R.id.checkBoxCC).isChecked) {
                            showProgressDialog()
                            // Same gateway routing as the partial-credit branch, but for the full
                            // `totalPrice`.
                            DorvetiaUtils.fetchConfig(object : ConfigFetchCallback {
                              override fun onConfigLoaded(config: ParseConfig) {
                                getPreferences()?.putString(AppConfig.PrefKeys.paymentGatewayKey(), config.getString("androidPaymentGateway_" + AppConfig.countryCode()))
                                val onlinePaymentAllowedStores = config.getList<String>("onlinePaymentAllowedStore")
                                if (!onlinePaymentAllowedStores.contains(AppConfig.countryCode().toLowerCase())) {
                                  showOnlinePaymentAlert()
                                } else {
                                  if (config.getString("androidPaymentGateway_" + AppConfig.countryCode()) == AppConfig.gatewayOnline()) {
                                    presenter.payWithOnlineGateway(totalPrice, cart)
                                  } else if (config.getString("androidPaymentGateway_" + AppConfig.countryCode()) == AppConfig.gatewayPayfort()) {
                                    presenter.payWithPayfort(totalPrice, cart)
                                  } else if (config.getString("androidPaymentGateway_" + AppConfig.countryCode()) == AppConfig.gatewayKnet()) {
                                    presenter.payWithGateway(totalPrice, "knet", cart)
                                  } else if (config.getString("androidPaymentGateway_" + AppConfig.countryCode()) == AppConfig.gatewayFawry()) {
                                    presenter.payWithFawry(totalPrice, cart)
                                  }
                                }

                              }

                              override fun onConfigFailed() {
                                showMessageResId(R.string.payment_failed)
                              }
                            })
                        }
                    } else {
                        startActivity(Intent(this, ChangeMobileActivity::class.java))
                    }
                }
            }
            lastClickTime = SystemClock.elapsedRealtime()
        }

    }

    // A code applied with neither a discount nor a gift is a free-delivery code.
    private fun hasFreeDeliveryCode() =
        !cart.getString("promocode").isNullOrEmpty() && cart.getDouble("discount") + cart.getDouble("gift") <= 0

    // What a discount code takes off the line at position: the code takes its rate off the first
    // line without a discount of its own whose sum times the rate is what the price is short of the
    // subtotal. Other lines, and gift or free-delivery codes, give 0.
    private fun codeDiscountOff(items: List<String>, position: Int): Double {
        val rate = cart.getDouble("discount")
        val off = subtotal - cart.getDouble("price")
        // Finds the line whose discount the code took. With subtotal 30, price 28 and rate 0.1, a
        // line of 5 × 4 = 20 gives 20 × 0.1 = 2, which equals the 2 the price is short. The 0.0005
        // tolerance absorbs floating-point rounding. `indexOfFirst` gives -1 when nothing matches,
        // and -1 never equals a valid position.
        val line = items.indexOfFirst { val f = it.split("###"); f[6].toDouble() == 0.0 && Math.abs(f[5].toDouble() * f[4].toDouble() * rate - off) < 0.0005 }
        return if (rate > 0 && line == position) off else 0.0
    }

    /**
     * Sets the delivery labels and `deliveryCharge` from the selected area. A 0 area charge means
     * free delivery. A charge with a non-zero minimum is free once the cart price reaches the
     * minimum: charge 1.5, minimum 10 and price 12 give 0. Otherwise the flat charge applies. With
     * no area, the charge and labels are left as they were.
     */
    private fun updateDeliveryCharge() {

        if(AppConfig.selectedArea()!=null && AppConfig.selectedArea()!!.getDouble("deliveryCharge") == 0.0){
            findViewById<DorvetiaTextView>(R.id.textViewFreeDelivery).text =  getString(R.string.the_delivery_is_free_of_charge)
            findViewById<DorvetiaTextView>(R.id.textViewFreeDelivery).setTextColor(ContextCompat.getColor(this, R.color.orange))
            findViewById<DorvetiaTextView>(R.id.textViewDelivery).text = ""
            deliveryCharge = 0.0
        }else if(AppConfig.selectedArea() != null && AppConfig.selectedArea()!!.getDouble("deliveryCharge") != 0.0 && AppConfig.selectedArea()!!.getDouble("minimumCharge") != 0.0) {
            findViewById<DorvetiaTextView>(R.id.textViewFreeDelivery).text =  String.format(getString(R.string.free_delivery_for_orders_above), DorvetiaUtils.formatPrice(AppConfig.selectedArea()!!.getDouble("minimumCharge"),this))
            findViewById<DorvetiaTextView>(R.id.textViewDelivery).text = DorvetiaUtils.formatPrice(AppConfig.selectedArea()!!.getDouble("deliveryCharge"),this)
            if(AppConfig.selectedArea()!!.getDouble("minimumCharge") <= cart.getDouble("price")) {
                deliveryCharge = 0.0
            } else {
                deliveryCharge = AppConfig.selectedArea()!!.getDouble("deliveryCharge")
            }
        } else if (AppConfig.selectedArea() != null) {
            findViewById<DorvetiaTextView>(R.id.textViewDelivery).text = DorvetiaUtils.formatPrice(AppConfig.selectedArea()!!.getDouble("deliveryCharge"),this)
            findViewById<DorvetiaTextView>(R.id.textViewFreeDelivery).text = ""
            deliveryCharge = AppConfig.selectedArea()!!.getDouble("deliveryCharge")
        }


        // Reads the estimate from a preference keyed by "estimatedDelivery" plus the capitalized
        // country code, defaulting to 0 days.
        findViewById<DorvetiaTextView>(R.id.textViewEstimatedDelivery).text = String.format(getString(R.string.delivery_within_days), getPreferences()?.getInt("estimatedDelivery" + AppConfig.countryCode().capitalize(),0))
    }

    /**
     * Builds a new adapter over the shared cart on each call. When there is no saved address but
     * an area is selected, it shows the area name with an add-address hint. The price labels read
     * the cart price, and `subtotal` is rebuilt afterwards for later promo, removal and quantity
     * math.
     */
    private fun refreshCart() {
        findViewById<RecyclerView>(R.id.recyclerViewStoreCart).adapter = CartItemsAdapter(cart, cartItems, this)
        if(AppConfig.getAddress() == null && AppConfig.selectedArea() != null) {
            val area = AppConfig.selectedArea()
            if (AppConfig.getLanguage() == "en") {
                findViewById<DorvetiaTextView>(R.id.textViewAddress).text = area!!.getString("areaNameEn") + getString(R.string.add_address)
            } else {
                findViewById<DorvetiaTextView>(R.id.textViewAddress).text = area!!.getString("areaNameAr") + getString(R.string.add_address)
            }
            findViewById<DorvetiaTextView>(R.id.textViewAddress).setTextColor(ContextCompat.getColor(this, R.color.orange))
        }
        updatePriceViews()
        recalculateSubtotal()
    }

    /**
     * List positions map to types: 0 is house, 1 is apartment and 2 is `officeType`. The map opens
     * in add-address mode at the area's location, and its OK result leads to `refreshCart`.
     */
    private fun showAddressTypeDialog() {

        var builder =  AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.selecte_address_type))
        val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        arrayAdapter.add(getString(R.string.house))
        arrayAdapter.add(getString(R.string.apartment))
        arrayAdapter.add(getString(R.string.work))

        builder.setAdapter(arrayAdapter, DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            var type = AppConfig.houseType()
            if(which == 1) {
                type = AppConfig.apartmentType()
            } else if(which == 2) {
                type = AppConfig.officeType()
            }

            val i = Intent(this, MapActivity::class.java)
            i.putExtra("TYPE", type)
            i.putExtra("ADD_ADDRESS", true)
            i.putExtra("AREA", AppConfig.selectedArea())
            i.putExtra("LAT", AppConfig.selectedArea()?.getParseGeoPoint("location")?.latitude.toString())
            i.putExtra("LONG", AppConfig.selectedArea()?.getParseGeoPoint("location")?.longitude.toString())
            startActivityForResult(i, AppConfig.addAddressRequestCode())
        })
        builder.show()
    }

    /**
     * Order matters here. The incoming "ITEM" joins the shared list, which may already hold
     * earlier items. The delivery charge is set before `refreshCart`, so the first total includes
     * it. Listeners are wired before the presenter starts and payment options are set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_cart)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = ""

        if(intent.hasExtra("ITEM")) {
            cartItems.add(intent.getParcelableExtra("ITEM"))
        }

        findViewById<RecyclerView>(R.id.recyclerViewStoreCart).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViewStoreCart).isNestedScrollingEnabled = false


        updateDeliveryCharge()
        refreshCart()

        setupClickListeners()

        presenter.refresh()

        setupPaymentOptions()
    }

    /**
     * Runs on every resume, so coming back from the map without a saved address opens the type
     * dialog again.
     */
    override fun onResume() {
        super.onResume()
        if(AppConfig.getAddress() != null) {
            findViewById<DorvetiaTextView>(R.id.textViewAddress).text = DorvetiaUtils.formatAddress(AppConfig.getAddress()!!, AppConfig.getLanguage())
            findViewById<DorvetiaTextView>(R.id.textViewAddress).setTextColor(Color.BLACK)
        } else {
            showAddressTypeDialog()
        }
    }

    /**
     * After confirmation, the price drops by the line's amount less what a discount code took off
     * that line. With price 28 (subtotal 30, 2 taken from a 20 line), removing that line leaves 28
     * − (20 − 2) = 10, and removing a 10 line leaves 18. The code share is worked out before
     * `removeAt` shifts the positions. Removing the last item resets the shared cart and closes
     * the screen.
     */
    override fun removeCartItem(position: Int) {
        DorvetiaUtils.showConfirmDialog(this, getString(R.string.are_you_sure), "", getString(R.string.delete), getString(R.string.cancel), object : DialogCallback {
            override fun onConfirm() {
                super.onCancel()
                var items = cart.getList<String>("items")!!
                var price = cart.getDouble("price")

                price -= (items[position].split("###")[5].toDouble() * (1.0 - items[position].split("###")[6].toDouble()) * items[position].split("###")[4].toDouble()) - codeDiscountOff(items, position)
                cart.put("price", price)
                cartItems.removeAll { it.objectId == items[position].split("###")[0] }
                items.removeAt(position)
                cart.put("items", items)
                if(items.isNotEmpty()) {
                    // A free-delivery code keeps the charge at 0 instead of re-reading the area
                    // rules.
                    if (!hasFreeDeliveryCode()) updateDeliveryCharge()
                    refreshCart()
                } else {
                    cart = ParseObject("StoreOrder")
                    cartItems.clear()
                    finish()
                }
            }
            override fun onCancel() {
                super.onConfirm()
            }
        })
    }

    /**
     * The parameter `cart` shadows the companion's, so the class-qualified names are needed to
     * reset the shared cart. The new task flags clear this screen from the back stack.
     */
    override fun onOrderPlaced(
        cart: ParseObject,
        storeOrderItems: List<ParseObject>
    ) {
        StoreCartActivity.cart = ParseObject("StoreOrder")
        StoreCartActivity.cartItems.clear()
        dismissProgressDialog()
        DorvetiaUtils.showToast(getString(R.string.your_order_is_successfully_placed), this)
        startActivity(Intent(this, HomeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("FROM", "CHECKOUT"))
    }

    /**
     * Presenter failures and messages end here, so progress is dismissed first.
     */
    override fun showMessage(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(msg, this)
    }

    /**
     * Opens the detail screen with the given object as its "CART" extra.
     */
    override fun openStoreDetail(storeItem: ParseObject?) {
        startActivity(Intent(this, StoreDetailActivity::class.java).putExtra("CART", storeItem))
    }

    /**
     * Same as `showMessage`, but takes a string resource.
     */
    override fun showMessageResId(msg: Int) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(getString(msg),this)
    }

    override fun updateCartItemQuantity(position: Int, quantity: Int) {
        val items = cart.getList<String>("items")!!
        val itemArray = items[position].split("###")
        // Computed before the line is rewritten, because the match uses the old quantity.
        val codeOff = codeDiscountOff(items, position)
        // Only field 4 (quantity) changes. For example, subtotal 30 and price 28, with the code
        // taking 2 from a 5 × 4 line. Changing that line to 2 gives a new line total of 20 and
        // adds 2 × (1 − 2/4) = 1, so the price becomes 28 − 30 + 20 + 1 = 19. That is 20 − 10 ×
        // 0.1.
        items[position] = "${itemArray[0]}###${itemArray[1]}###${itemArray[2]}###${itemArray[3]}###$quantity###${itemArray[5]}###${itemArray[6]}"
        // The price moves by the change in the lines' sum, so an applied gift stays off it and a
        // discount code's amount follows its line's quantity; a free-delivery code (no discount or
        // gift) keeps the delivery free.
        cart.put("price", cart.getDouble("price") - subtotal + calculateTotal(items) + codeOff * (1 - quantity / itemArray[4].toDouble()))
        cart.put("items", items)
        if (!hasFreeDeliveryCode()) updateDeliveryCharge()

        updatePriceViews()
        recalculateSubtotal()

        showProgressDialog()
        // The list is refreshed only after the save finishes.
        cart.saveInBackground {
            dismissProgressDialog()
            findViewById<RecyclerView>(R.id.recyclerViewStoreCart).adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Keeps the transaction so that `onActivityResult` can mark it. It opens the payment page with
     * its URL and amount, and the result comes back under the payment request code.
     */
    override fun openPaymentGateway(paymentURL: String, transaction: ParseObject, total: Double) {
        this.transaction = transaction
        dismissProgressDialog()
        startActivityForResult(Intent(this, KnetActivity::class.java).putExtra("URL", paymentURL).putExtra("PRICE",total).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION), AppConfig.getPaymentRequestCode())
    }

    /**
     * A redeemable code goes straight to the presenter. Otherwise the user confirms before
     * `applyPromoCode` runs. A discount rate is shown as a percentage, so 0.25 appears as "25.0%".
     * Any type other than discount or gift gets the free-delivery text.
     */
    override fun onPromoCodeReceived(promoCode: ParseObject) {
        if(promoCode.getBoolean("isRedeemAllowed")) {
            presenter.redeemPromo(promoCode)
        } else {
            dismissProgressDialog()
            var message = ""
            if(promoCode.getString("type") == "discount") {
                message = String.format(getString(R.string.congratulation_gives_you_off_would_you_like_to_continue), promoCode.getString("code"), (promoCode.getDouble("discount") * 100).toString() + "%")
            } else if(promoCode.getString("type") == "gift") {
                message = String.format(getString(R.string.congratulation_gives_you_off_would_you_like_to_continue_gift), promoCode.getString("code"), DorvetiaUtils.formatPrice(promoCode.getDouble("amount"),this))
            } else {
                message = String.format(getString(R.string.congratulation_gives_you_free_delivery), promoCode.getString("code"))
            }
            DorvetiaUtils.showConfirmDialog(this, getString(R.string.promo_code_applied), message, getString(R.string.yes_apply_discount), getString(android.R.string.cancel), object : DialogCallback {
                override fun onConfirm() {
                    applyPromoCode(promoCode)
                }

                override fun onCancel() {
                    super.onConfirm()
                }
            })
        }
    }

    /**
     * Shows the credit option in one of three forms. With credit 10 and a total of 25, it is
     * partial and the label says to pay only 15. With credit 30 and a total of 25, the credit
     * covers everything. A credit or total of 0 hides the option. The negative top margin pulls
     * the balance label up under the radio button.
     */
    override fun onCreditLoaded(parseObject: ParseObject) {
        credit = parseObject.getDouble(AppConfig.creditKey())
        totalPrice = cart.getDouble("price") + deliveryCharge
        if(credit > 0 && credit < totalPrice && totalPrice != 0.0) {
            findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).visibility = View.VISIBLE
            findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).visibility = View.VISIBLE
            (findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).layoutParams as ViewGroup.MarginLayoutParams).topMargin = -1 * DorvetiaUtils.dpToPx(20f,this).toInt()
            findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).text = String.format(getString(R.string.credit_available_pay_only), DorvetiaUtils.formatPrice(credit,this), DorvetiaUtils.formatPrice(totalPrice - credit,this))
        } else if(credit > 0 && totalPrice != 0.0) {
            findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).visibility = View.VISIBLE
            findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).visibility = View.VISIBLE
            (findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).layoutParams as ViewGroup.MarginLayoutParams).topMargin = -1 * DorvetiaUtils.dpToPx(15f, this).toInt()
            findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).text = getString(R.string.use_credit_available)
            findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).text =  String.format(getString(R.string.credit_available), DorvetiaUtils.formatPrice(parseObject.getDouble(AppConfig.creditKey()),this))
        } else {
            findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).visibility = View.GONE
            findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).visibility = View.GONE
        }

    }

    /**
     * Results other than OK are ignored. A new address refreshes the cart, and a map result stores
     * the chosen point on the saved address. A successful payment zeroes the user's credit when
     * credit was part of it, places the card order with the returned "ID", and marks the stored
     * transaction as successful.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppConfig.addAddressRequestCode() && resultCode == Activity.RESULT_OK) {
            refreshCart()
        } else if (requestCode == AppConfig.mapRequestCode() && resultCode == Activity.RESULT_OK) {
            val lat = data!!.getDoubleExtra("LAT", 0.0)
            val long = data.getDoubleExtra("LONG", 0.0)
            AppConfig.getAddress()?.put("location", ParseGeoPoint(lat,long))
            AppConfig.getAddress()?.saveInBackground()
        } else if (requestCode == AppConfig.getPaymentRequestCode() && resultCode == Activity.RESULT_OK) {
            if(findViewById<DorvetiaRadioButton>(R.id.checkBoxCredit).isChecked) {
            val user = ParseUser.getCurrentUser()
            user.put(AppConfig.creditKey(),0.0)
            user.saveInBackground()
            }
            presenter.placeOrder(cart, cartItems, AppConfig.paymentTypeCard(), "cc", data!!.getStringExtra("ID"))
            transaction.put("status", "success")
            transaction.saveInBackground()
        }
    }

    /**
     * Reports the credited amount and then asks the presenter to refresh.
     */
    override fun onCreditAdded(amount: Double) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(String.format(getString(R.string.your_account_has_been_credited), DorvetiaUtils.formatPrice(amount,this)),this)
        presenter.refresh()
    }

    /**
     * Dismisses the progress shown before the config fetch. The dialog has a single OK button,
     * with an empty cancel label and no callback.
     */
    fun showOnlinePaymentAlert() {
      dismissProgressDialog()
      DorvetiaUtils.showConfirmDialog(this, getString(R.string.alert), getString(R.string.online_payment_message), getString(R.string.ok), "", null)
    }

}
