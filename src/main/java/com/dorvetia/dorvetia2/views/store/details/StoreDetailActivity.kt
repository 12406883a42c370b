/*
 * Shows one store item taken from the launching intent, lets the user pick a quantity, and adds it
 * to the shared cart object held on StoreCartActivity. onCreate fills the title, price,
 * description and image views in the app language and wires the minus and plus buttons against the
 * item's inventory. The add-to-cart card fetches remote config to check that the store is open
 * before calling addToCart. addToCart changes the shared cart in place, remembers its previous
 * price and items, and hands it to the presenter. The StoreDetailView callbacks then either open
 * the cart (onCartSaved) or put the remembered values back (showError).
 */
package com.dorvetia.dorvetia2.views.store.details

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.ConfigFetchCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.company.images.ImageSliderActivity
import com.dorvetia.dorvetia2.views.profile.changemobilenumber.ChangeMobileActivity
import com.dorvetia.dorvetia2.views.store.cart.StoreCartActivity
import com.parse.ParseConfig
import com.parse.ParseObject
import com.parse.ParseUser
import com.squareup.picasso.Picasso
import java.io.ByteArrayOutputStream
import ooo.oxo.library.widget.PullBackLayout

/**
 * Implements PullBackLayout.Callback so that dragging the screen away closes it, and
 * StoreDetailView to receive the result of saving the cart.
 */
class StoreDetailActivity : BaseActivity(), PullBackLayout.Callback, StoreDetailView {

    /**
     * Shared by the minus and plus listeners, so a tap on either one blocks both buttons for the
     * next second.
     */
    private var lastClickTime: Long = 0
    /**
     * Built when the activity is constructed, with this activity passed in as its view.
     */
    private val presenter: StoreDetailPresenter = StoreDetailPresenter(this)
    /**
     * Assigned in onCreate from the "CART" or "DATA" extra; reading it before that throws because
     * it is lateinit.
     */
    lateinit var storeItem: ParseObject
    /**
     * Built once in onCreate and reused later as the text sent when sharing.
     */
    var detailText = ""
    // The cart's price and items before the last add, put back when the cart cannot be saved.
    private var priceBefore = 0.0
    /**
     * Null when the cart had no items list, in which case showError removes the "items" key
     * instead of restoring it.
     */
    private var itemsBefore: MutableList<Any>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_detail)
        val toolbar = findViewById(
            R.id.toolbar
        ) as Toolbar
        setSupportActionBar(toolbar)
        setTitle("")
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setHomeAsUpIndicator(R.drawable.ic_action_close)

        val puller = findViewById(
            R.id.puller
        ) as PullBackLayout
        puller.setCallback(this)
        val cartFab = findViewById(R.id.cardView) as CardView
        // With a "CART" extra the item comes from that extra and the cart shortcut card is hidden;
        // otherwise the item comes from "DATA" and the card stays visible.
        if (intent.hasExtra("CART")) {
            storeItem = intent.getParcelableExtra("CART")
            cartFab.visibility = View.GONE
        } else
            storeItem = intent.getParcelableExtra("DATA")
        cartFab.setOnClickListener { startActivity(Intent(this, StoreCartActivity::class.java)) }
        (findViewById(
            R.id.textViewStoreItemTitle
        ) as DorvetiaTextView).text =
            if (AppConfig.getLanguage() == "en")
                // Only the exact value "en" picks the English title; any other language reads
                // "titleAr".
                storeItem.getString("titleEn") else storeItem.getString(
                "titleAr"
            )
        (findViewById(
            R.id.textViewStoreItemPrice
        ) as DorvetiaTextView).text =
            DorvetiaUtils.formatPrice(
                storeItem.getDouble("price"),
                this
            )
        // Description comes first, then a blank line, then info, and a null or empty part is
        // skipped. For example, description "A" and info "B" give "A\n\nB", while description
        // alone gives "A\n\n".
        if (AppConfig.getLanguage() == "en") {
            if (!storeItem.getString("descriptionEn").isNullOrEmpty())
                detailText += storeItem.getString("descriptionEn") + "\n\n"
            if (!storeItem.getString("infoEn").isNullOrEmpty())
                detailText += storeItem.getString("infoEn")
        } else {
            if (!storeItem.getString("descriptionAr").isNullOrEmpty())
                detailText += storeItem.getString("descriptionAr") + "\n\n"
            if (!storeItem.getString("infoAr").isNullOrEmpty())
                detailText += storeItem.getString("infoAr")
        }
        (findViewById(
            R.id.textViewStoreItemDetail
        ) as DorvetiaTextView).text = detailText
        Picasso.get().load(storeItem.getParseFile("thumbnail")?.url).into(
            findViewById(
                R.id.coverImage
            ) as AppCompatImageView
        )
        // Collects the URLs in a fixed order: thumbnail, then image1 through image5, skipping any
        // missing file. When a thumbnail exists, it is therefore entry 0 of the slider.
        var imageList = ArrayList<String>()
        storeItem.getParseFile("thumbnail")?.url?.let {
            imageList.add(
                it
            )
        }
        storeItem.getParseFile("image1")?.url?.let {
            imageList.add(
                it
            )
        }
        storeItem.getParseFile("image2")?.url?.let {
            imageList.add(
                it
            )
        }
        storeItem.getParseFile("image3")?.url?.let {
            imageList.add(
                it
            )
        }
        storeItem.getParseFile("image4")?.url?.let {
            imageList.add(
                it
            )
        }
        storeItem.getParseFile("image5")?.url?.let {
            imageList.add(
                it
            )
        }
        (findViewById(
            R.id.coverImage
        ) as AppCompatImageView).setOnClickListener {
            // The slider always opens at position 0, whichever image the list starts with.
            startActivity(
                Intent(this, ImageSliderActivity::class.java).putExtra(
                    "IMAGES",
                    imageList
                ).putExtra("POSITION", 0)
            )
        }
        // Plus starts greyed when inventory is 1 or less. The colour is only a hint, because the
        // plus listener still runs its own inventory check.
        if (storeItem.getInt("inventory") <= 1)
            (findViewById(
                R.id.plusButton
            ) as CardView).setCardBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.light_grey
                )
            )
        (findViewById(
            R.id.minusButton
        ) as CardView).setOnClickListener {
            // ignore taps that come within a second of the previous one
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                // The quantity is read back from the text view each time. At 1 the text is left
                // unchanged, so minus never takes it below 1.
                if ((findViewById(
                        R.id.textViewQty
                    ) as DorvetiaTextView).text.toString().toInt() != 1
                )
                    (findViewById(
                        R.id.textViewQty
                    ) as DorvetiaTextView).text =
                        ((findViewById(
                            R.id.textViewQty
                        ) as DorvetiaTextView).text.toString().toInt() - 1).toString()
                // After a decrement lands on 1, minus turns grey to show it can go no lower.
                if ((findViewById(
                        R.id.textViewQty
                    ) as DorvetiaTextView).text.toString().toInt() == 1
                )
                    (findViewById(
                        R.id.minusButton
                    ) as CardView).setCardBackgroundColor(
                        ContextCompat.getColor(
                            this,
                            R.color.light_grey
                        )
                    )
                // Plus turns white again once the quantity is below the inventory.
                if ((findViewById(R.id.textViewQty) as DorvetiaTextView).text.toString().toInt() < storeItem.getInt("inventory"))
                    (findViewById(R.id.plusButton) as CardView).setCardBackgroundColor(Color.WHITE)
            }
            // Set on every tap, including taps ignored by the check above, so a steady run of taps
            // under a second apart keeps being ignored.
            lastClickTime = SystemClock.elapsedRealtime()
        }
        (findViewById(
            R.id.plusButton
        ) as CardView).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                val inventory = storeItem.getInt("inventory")
                // The shown quantity plus whatever amount of this item is already in the cart.
                var numberInCart = (findViewById(
                    R.id.textViewQty
                ) as DorvetiaTextView).text.toString().toInt()
                // The cart is a ParseObject shared through StoreCartActivity, and "items" is a
                // list of "###"-joined strings.
                var cartItems = StoreCartActivity.cart.getList<String>("items")
                if (!cartItems.isNullOrEmpty()) {
                    for (i in cartItems.indices) {
                        // cart entries are "###"-separated; field 4 holds the quantity
                        if ((cartItems[i]).split("###")[0] == storeItem.objectId) {
                            // Cart entries are matched by the item's id (field 0), and only the
                            // first match counts. Field 4 of the "###" split is the quantity
                            // already in the cart, so "a###b###c###d###3" adds 3.
                            numberInCart += (cartItems[i]).split("###")[4].toInt()
                            break
                        }
                    }
                }

                // Increments only while the shown quantity plus the cart quantity is strictly
                // below inventory. For example, with inventory 5, 3 in the cart and 2 shown, 5 < 5
                // fails and the count stays at 2.
                if (numberInCart < inventory)
                    (findViewById(
                        R.id.textViewQty
                    ) as DorvetiaTextView).text =
                        ((findViewById(
                            R.id.textViewQty
                        ) as DorvetiaTextView).text.toString().toInt() + 1).toString()

                // Greying plus compares only the shown quantity with inventory; the cart amount is
                // not counted here.
                if ((findViewById(
                        R.id.textViewQty
                    ) as DorvetiaTextView).text.toString().toInt() >= inventory
                )
                    (findViewById(
                        R.id.plusButton
                    ) as CardView).setCardBackgroundColor(
                        ContextCompat.getColor(
                            this,
                            R.color.light_grey
                        )
                    )
                // Minus is white for any quantity other than 1 and grey at exactly 1.
                if ((findViewById(
                        R.id.textViewQty
                    ) as DorvetiaTextView).text.toString().toInt() != 1
                )
                    (findViewById(
                        R.id.minusButton
                    ) as CardView).setCardBackgroundColor(
                        Color.WHITE
                    )
                else
                    (findViewById(
                        R.id.minusButton
                    ) as CardView).setCardBackgroundColor(
                        ContextCompat.getColor(
                            this,
                            R.color.light_grey
                        )
                    )
            }
            lastClickTime = SystemClock.elapsedRealtime()
        }

        // Discount is used as a fraction of the price. A price of 20 with discount 0.25 shows 15
        // as the new price, and the original price is struck through.
        if (storeItem.getDouble("discount") > 0) {
            (findViewById(
                R.id.textViewStoreItemDiscountedPrice
            ) as DorvetiaTextView).visibility = View.VISIBLE
            (findViewById(
                R.id.textViewStoreItemDiscountedPrice
            ) as DorvetiaTextView).text =
                DorvetiaUtils.formatPrice(
                    storeItem.getDouble("price") * (1.0 - storeItem.getDouble("discount")),
                    this
                )
            (findViewById(
                R.id.textViewStoreItemPrice
            ) as DorvetiaTextView).paintFlags = (findViewById(
                R.id.textViewStoreItemPrice
            ) as DorvetiaTextView).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            (findViewById(
                R.id.textViewStoreItemDiscountedPrice
            ) as DorvetiaTextView).visibility = View.GONE
            (findViewById(
                R.id.textViewStoreItemPrice
            ) as DorvetiaTextView).paintFlags = (findViewById(
                R.id.textViewStoreItemPrice
            ) as DorvetiaTextView).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
        (findViewById(
            R.id.storeItemAddToCartCard
        ) as CardView).setOnClickListener {
            // The dialog shown here is dismissed in both config callbacks below.
            showProgressDialog()
            DorvetiaUtils.fetchConfig(object : ConfigFetchCallback {
                override fun onConfigLoaded(config: ParseConfig) {
                    dismissProgressDialog()
                    // Config keys are built from the capitalized country code, so code "xx" reads
                    // "isStoreOpenXx". The closed message key also appends the language, giving
                    // for example "storeClosedMessageXxEn".
                    if (!config.getBoolean("isStoreOpen" + AppConfig.countryCode().capitalize()))
                        DorvetiaUtils.showConfirmDialog(
                            this@StoreDetailActivity,
                            getString(R.string.alert),
                            config.getString(
                                "storeClosedMessage" + AppConfig.countryCode().capitalize() + AppConfig.getLanguage().capitalize()
                            ),
                            getString(R.string.ok),
                            "",
                            null
                        )
                    else
                        addToCart()
                }

                // On failure the dialog is dismissed and nothing is added, with no message shown.
                override fun onConfigFailed() {
                    dismissProgressDialog()
                }

            })
        }
    }

    /**
     * Puts the price and items back as they were before the last add, so a failed save does not
     * leave the cart changed.
     */
    override fun showError(msg: String) {
        StoreCartActivity.cart.put("price", priceBefore)
        itemsBefore?.let { StoreCartActivity.cart.put("items", it) } ?: StoreCartActivity.cart.remove("items")
        DorvetiaUtils.showToast(msg, this)
        dismissProgressDialog()
    }

    /**
     * Runs through several guards in order: a selected area, the store enabled for that area, a
     * phone number on the user, and enough inventory. Only after all of these does it change the
     * cart and ask the presenter to save it.
     */
    fun addToCart() {
        val config = AppConfig.selectedArea()
        // With no selected area, a click is performed on errorText, which leaves the response to
        // whatever listener that view has.
        if (config == null) {
            (findViewById(
                R.id.errorText
            ) as DorvetiaTextView).performClick()
            return
        }
        // If the key is absent or false, this block is skipped and control falls through to the
        // "not available" dialog at the end.
        if (config.isDataAvailable("isStoreEnabled")) {
            if (config.getBoolean("isStoreEnabled")) {
                // A user without "phone" is sent to ChangeMobileActivity, and nothing is added.
                if (ParseUser.getCurrentUser().getString("phone") == null){
                    startActivity(Intent(this,ChangeMobileActivity::class.java))
                    return
                }
                val inventory = storeItem.getInt("inventory")
                var numberInCart = (findViewById(
                    R.id.textViewQty
                ) as DorvetiaTextView).text.toString().toInt()
                var cartItems = StoreCartActivity.cart.getList<String>("items")
                if (!cartItems.isNullOrEmpty()) {
                    for (i in cartItems.indices) {
                        if ((cartItems[i]).split("###")[0] == storeItem.objectId) {
                            numberInCart += (cartItems[i]).split("###")[4].toInt()
                            break
                        }
                    }
                }
                // Allows the total to equal inventory. For example, inventory 5 with 3 in the cart
                // and 2 shown gives 5 <= 5, so the add goes ahead.
                if (numberInCart <= inventory) {
                    showProgressDialog()
                    val cart = StoreCartActivity.cart
                    // The snapshot must be taken before any put below, because showError relies on
                    // it to undo them.
                    priceBefore = cart.getDouble("price")
                    itemsBefore = cart.getList<Any>("items")?.toMutableList()
                    // Adds the discounted unit price times the shown quantity. For example, a
                    // price of 20, discount 0.25 and quantity 2 add 30.
                    cart.put(
                        "price",
                        cart.getDouble(
                            "price"
                        ) + storeItem.getDouble("price") * (1.0 - storeItem.getDouble(
                            "discount"
                        )) * ((findViewById(
                            R.id.textViewQty
                        ) as DorvetiaTextView).text.toString().toInt().toDouble())
                    )
                    // The !! throws if "phonelocal" is null; the earlier check only looked at
                    // "phone".
                    val mobileNumber = ParseUser.getCurrentUser().getString("phonelocal")!!
                    cart.put("mobileNumber", mobileNumber)
                    cart.put("userObj", ParseUser.getCurrentUser())
                    cart.put("status", "new")
                    cart.put("platform", "android")
                    cart.put("country", AppConfig.countryCode())
                    cart.put("appVersion", DorvetiaUtils.getVersionCode())
                    cart.put("phoneCode", ParseUser.getCurrentUser().getString("phonecode")!!)

                    // Read again from the cart so that the list edited below is the cart's own
                    // list, not the snapshot.
                    var cartItems = cart.getList<Any>("items")
                    var added = false
                    if (cartItems != null)
                        for (i in cartItems.indices) {
                            // An existing entry is replaced by a fresh string whose quantity is
                            // the old field 4 plus the shown quantity. Only the first string
                            // returned by getCartItemString is used here.
                            if ((cartItems[i] as String).split("###")[0] == storeItem.objectId) {
                                cartItems[i] = DorvetiaUtils.getCartItemString(
                                    storeItem, (cartItems[i] as String).split(
                                        "###"
                                    )[4].toInt() + (findViewById(
                                        R.id.textViewQty
                                    ) as DorvetiaTextView).text.toString().toInt()
                                )!![0]
                                added = true
                                break
                            }
                        } else cartItems = ArrayList()
                    // For a new item, every string returned by getCartItemString is appended, not
                    // just the first.
                    if (!added) {
                        cartItems.addAll(
                            DorvetiaUtils.getCartItemString(
                                storeItem,
                                (findViewById(
                                    R.id.textViewQty
                                ) as DorvetiaTextView).text.toString().toInt()
                            )!!
                        )
                    }
                    cart.put("items", cartItems)
                    // The !! throws if the selected area has no delivery charge value.
                    cart.put(
                        "deliveryCharge",
                        AppConfig.selectedArea()?.getDouble("deliveryCharge")!!
                    )
                    // The progress dialog stays open until onCartSaved or showError dismisses it.
                    presenter.doAddToCart(cart)
                } else {
                    // The toast fills the string's placeholder with the item's inventory count.
                    DorvetiaUtils.showToast(
                        String.format(
                            getString(R.string.we_are_sorry_only_items_available),
                            storeItem.getInt("inventory")
                        ), this
                    )
                }
                // Returns on every path through the enabled branch, so the dialog below is reached
                // only when the store is not enabled.
                return
            }
        }
        DorvetiaUtils.showConfirmDialog(
            this,
            getString(R.string.alert),
            getString(R.string.the_store_is_not_available_in_your_selected_location),
            getString(R.string.ok),
            "",
            null
        )
    }

    /**
     * Finishes this screen before opening the cart, passing the item as the "ITEM" extra.
     */
    override fun onCartSaved(cart: ParseObject) {
        finish()
        dismissProgressDialog()
        startActivity(
            Intent(
                this,
                StoreCartActivity::class.java
            ).putExtra("ITEM", storeItem)
        )
    }

    override fun onPullStart() {

    }

    override fun onPull(progress: Float) {

    }

    override fun onPullCancel() {

    }

    /**
     * A completed pull behaves exactly like pressing back, including the slide-down animation.
     */
    override fun onPullComplete() {
        onBackPressed()
    }

    /**
     * The slide-out-down animation pairs with the slide-in-up animation applied in onStart.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down)
    }

    /**
     * Inflates the share menu; its action_share item is handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Captures the PullBackLayout as a bitmap and saves it to the media store. It then shares the
     * returned URI together with detailText through a chooser.
     */
    private fun shareStoreItem() {
        showProgressDialog()
        val puller = findViewById(
            R.id.puller
        ) as PullBackLayout
        DorvetiaUtils.captureView(puller, this) { bitmap: Bitmap ->
            dismissProgressDialog()
            try {
                var bytes = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                var path: String =
                    MediaStore.Images.Media.insertImage(
                        contentResolver,
                        bitmap,
                        storeItem.getString("title" + AppConfig.getLanguage().capitalize()),
                        null
                    )
                var uri: Uri = Uri.parse(path)
                val intent: Intent = Intent(Intent.ACTION_SEND)
                intent.setType("image/jpeg")
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    detailText
                )
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                startActivity(Intent.createChooser(intent, "Share"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Home and share are handled here, and super is still called for every item afterwards.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when {
            item?.itemId == android.R.id.home -> {
                onBackPressed()
            }
            item?.itemId == R.id.action_share -> {
                shareStoreItem()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs on every start, including returns from other screens, so the slide-in animation plays
     * each time.
     */
    override fun onStart() {
        super.onStart()
        overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim)
    }
}
