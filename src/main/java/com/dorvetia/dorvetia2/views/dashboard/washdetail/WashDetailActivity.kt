/*
 * Shows one wash offer for a chosen vehicle type, lets the user add extras, and then either passes
 * a locally built order to the reorder screen or saves a booking that leads on to checkout. The
 * offer, company, vehicle type, date and time all arrive as extras on the launching Intent.
 * onCreate works out the discounted base price, starts the presenter, fetches the company in the
 * background and queries the extras. Both onItemsLoaded and the company fetch end in
 * bindOfferDetails, and whichever runs last sets the description. The extras list is shared with
 * ExtrasAdapter, and updateTotalPrice reads its quantities to add extra prices to totalPrice for
 * the continue button.
 */
package com.dorvetia.dorvetia2.views.dashboard.washdetail

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.model.CartItem
import com.dorvetia.dorvetia2.models.TimeSlot
import com.dorvetia.dorvetia2.presenter.booking.BookingPresenter
import com.dorvetia.dorvetia2.presenter.booking.BookingState
import com.dorvetia.dorvetia2.presenter.booking.WashDetailView
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.views.checkout.CheckoutActivity
import com.dorvetia.dorvetia2.views.company.reviews.ReviewsActivity
import com.dorvetia.dorvetia2.views.profile.changemobilenumber.ChangeMobileActivity
import com.dorvetia.dorvetia2.views.reorder.ReorderActivity
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_wash_detail.*
import ooo.oxo.library.widget.PullBackLayout

class WashDetailActivity : BaseActivity(), WashDetailView, ExtrasAdapter.ExtrasAdapterListener,
        PullBackLayout.Callback {
    /**
     * A completed pull closes the screen through onBackPressed, so it gets the same slide-down
     * exit animation as the back button.
     */
    override fun onPullComplete() {
        onBackPressed()
    }

    /**
     * Only a completed pull does anything; start, progress and cancel are left empty.
     */
    override fun onPullCancel() {

    }

    override fun onPull(offset: Float) {

    }

    /**
     * Fills the company header, the description, the rating, the special label and the duration
     * from offer and its companyObj. Everything is inside one try, so any exception (for example a
     * missing companyObj hitting a !!) skips the remaining views and only shows a toast.
     */
    private fun bindOfferDetails(includedItemsStr: String) {
        try {
            val isEnglish = (AppConfig.getLanguage() == "en")
            // The suffix picks localized field names, for example "additionalDetailsEn" or
            // "specialLabelAr".
            val suffix = if (isEnglish) "En" else "Ar"
            textViewCompanyName.text = offer?.getParseObject("companyObj")
                    ?.getString(if (isEnglish) "name" else "nameAr")

            val logo = offer?.getParseObject("companyObj")?.getParseFile("logo")?.getUrl()
            // The placeholder and the error image are the same drawable, so a loading logo and a
            // failed one look alike.
            Picasso.get().load(logo)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(imageViewCompany)

            // fetchIfNeeded is a blocking network call on whatever thread runs this method. A failed
            // fetch is shown, and the rest is bound without the category's text.
            val serviceCategory = try {
                offer?.getParseObject("ServiceCategoryObj")?.fetchIfNeeded<ParseObject>()
            } catch (e: ParseException) {
                DorvetiaUtils.showToast(e.localizedMessage, this)
                null
            }
            // This is empty when the fetch failed or the field is missing, and the description
            // then starts directly with the offer text.
            val categoryDesc = serviceCategory?.getString("details$suffix") ?: ""
            // the English offer text is stored under "details", the Arabic one under "detailsAr"
            val detailsKey = if (isEnglish) "details" else "detailsAr"
            // Each non-empty part is preceded by a blank line, and an empty part adds nothing. For
            // example, details "Foam wash" with no additional details adds only "\n\nFoam wash".
            val offerDesc = (if (offer?.getString(detailsKey).isNullOrEmpty()) ""
            else "\n\n${offer?.getString(detailsKey)}")
            val offerAdd = (if (offer?.getString("additionalDetails$suffix").isNullOrEmpty()) ""
            else "\n\n${offer?.getString("additionalDetails$suffix")}")
            // The parts go in this order: category, offer details, additional details, included
            // items, then the power-outlet line. The included-items separator is appended even
            // when the string is empty.
            val detail = StringBuilder().append(categoryDesc)
                    .append(offerDesc)
                    .append(offerAdd)
                    .append("\n\n$includedItemsStr")

            // A missing company or flag makes the !! below throw, which the outer catch turns into
            // a toast.
            val eReq = offer?.getParseObject("companyObj")?.getBoolean("isElectricityRequired")
            if (eReq!!)
                // Both the outlet-required line and the Arabic no-outlet line get an extra
                // character after the blank line, while the English no-outlet line does not.
                detail.append("\n\n\uFE0F")
                        .append(getString(R.string.power_outlet_required))
            else detail.append(if (isEnglish) "\n\n" else "\n\n\uFE0F")
                    .append(getString(R.string.no_power_outlet_required))

            textViewDescription.text = detail.toString()

            // detail always ends with a power-outlet string, so the labels become visible unless
            // that resource is blank.
            if (detail.trim().isNotEmpty()) {
                textViewDesc.visibility = View.VISIBLE
                textViewDescription.visibility = View.VISIBLE
            }

            // Arabic text gets both the rating and the count here, and English gets only "(count)"
            // further down. Either one is replaced by no_reviews in the zero case.
            if (!isEnglish)
                textViewRating.text = DorvetiaUtils.formatRating(this,
                        offer?.getParseObject("companyObj")!!.getDouble("ratings"),
                        offer!!.getParseObject("companyObj")!!.getInt("totalRatings"))

            val company = offer!!.getParseObject("companyObj")

            // Only both values being zero counts as no reviews. Ratings 0.0 with totalRatings 3
            // still shows the bar, with zero stars.
            if (company!!.getDouble("ratings") == 0.0 && company.getInt("totalRatings") == 0) {
                textViewRating.text = getString(R.string.no_reviews)
                ratingBar.visibility = View.GONE
            } else {
                if (isEnglish) textViewRating.text = "(%s)".format(company.getInt("totalRatings"))
                ratingBar.visibility = View.VISIBLE
                ratingBar.rating = company.getDouble("ratings").toFloat()
            }

            // The label is chosen by priority: the discountSP label, then the company's localized
            // special label (only for "en" or "ar"), then "new" for an unrated company flagged
            // isNew, otherwise hidden.
            if (offer!!.getDouble("discountSP") > 0) {
                textViewSpecialLabel.visibility = View.VISIBLE
                textViewSpecialLabel.text = getString(R.string.discount)
                textViewSpecialLabel.setBackgroundResource(R.drawable.bg_offer_special_label)

            } else if ((AppConfig.getLanguage() == "en" || AppConfig.getLanguage() == "ar")
                    && !company.getString("specialLabel$suffix").isNullOrBlank()) {
                textViewSpecialLabel.visibility = View.VISIBLE
                textViewSpecialLabel.text = company.getString("specialLabel$suffix")
                textViewSpecialLabel.setBackgroundResource(R.drawable.bg_offer_special_label)
            } else if (company.getInt("totalRatings") == 0) {

                if (company.getBoolean("isNew")) {
                    textViewSpecialLabel.visibility = View.VISIBLE
                    textViewSpecialLabel.text = getString(R.string.new_)
                    textViewSpecialLabel.setBackgroundResource(R.drawable.bg_new_special_label)
                } else textViewSpecialLabel.visibility = View.GONE
            } else textViewSpecialLabel.visibility = View.GONE

            // Both values read the same field, so hrs is the whole hours and mins the fraction in
            // minutes. For example, 1.5 gives hrs 1 and mins 30, and 0.75 gives hrs 0 and mins 45.
            // toInt truncates, so 0.3333 gives 19.
            val hrs = offer?.getInt("durationLabel")
            val duration = offer?.getDouble("durationLabel")
            val mins = ((duration!! - hrs!!) * 60).toInt()

            val durationText = when {
                hrs > 0 && mins > 0 -> getString(R.string.duration_hr_min).format(hrs, mins)
                hrs > 0 -> getString(R.string.duration_hr).format(hrs)
                mins > 0 -> getString(R.string.duration_min).format(mins)
                else -> null
            }
            // When both parts are zero no duration is shown. Otherwise it is appended to the text
            // view after the power-outlet line, and non-English text goes through wrapForLocale.
            if (durationText != null)
                textViewDescription.text = "${textViewDescription.text}\n\n${if (AppConfig.getLanguage() == "en") durationText else DorvetiaUtils.wrapForLocale(durationText)}"

        } catch (e: Exception) {
            e.printStackTrace()
            DorvetiaUtils.showToast(e.localizedMessage, this)
        }
    }

    /**
     * This override and the others like it down to onCountUpdated only call the inherited
     * implementation.
     */
    override fun onVehicleSelected(vehicle: ParseObject) {
        super.onVehicleSelected(vehicle)
    }

    override fun onCompaniesLoaded(companyList: ArrayList<ParseObject>) {
        super.onCompaniesLoaded(companyList)
    }

    override fun onTimeSlotsLoaded(timeSlots: ArrayList<TimeSlot>) {
        super.onTimeSlotsLoaded(timeSlots)
    }

    override fun onCartSelected(parseObject: ParseObject) {
        super.onCartSelected(parseObject)
    }

    override fun onServicesLoaded(servicesList: ArrayList<Any>) {
        super.onServicesLoaded(servicesList)
    }

    /**
     * The message is ignored; this only closes the progress dialog opened by the continue click.
     */
    override fun onError(msg: String) {
        dismissProgressDialog()
    }

    /**
     * Opens checkout with the cart and the offer, forwarding the slot from this screen's intent.
     * DATE must be present or the !! throws. REORDER=false is added only when CLEAR_CART was set.
     */
    override fun openCheckout(
            parseObject: ParseObject,
            offer: ParseObject) {
        dismissProgressDialog()
        val intent = Intent(this, CheckoutActivity::class.java)
                    .apply {
                        putExtra("CART", parseObject)
                        putExtra("OFFER", offer)
                        putExtra("SELECTED_TIME", this@WashDetailActivity.intent.getIntExtra("TIME", 0))
                        putExtra("SELECTED_MINUTE", this@WashDetailActivity.intent.getIntExtra("MIN", 0))
                        putExtra("DATE", this@WashDetailActivity.intent?.getStringExtra("DATE")!!)

                        if (this@WashDetailActivity.intent.getBooleanExtra("CLEAR_CART", false))
                            putExtra("REORDER", false)
                    }
                startActivityForResult(intent, AppConfig.orderRequestCode())
                // The flag is set right after the start call, before this activity finishes.
                CheckoutActivity.refreshNeeded = true

        // The chosen slot is also kept in BookingState. timeLabel is always formatted with "en",
        // whatever the app language is.
        BookingState.apply {
            date = this@WashDetailActivity.intent?.getStringExtra("DATE")
            time = this@WashDetailActivity.intent.getIntExtra("TIME", 0)
            timeLabel = DorvetiaUtils.formatTime(this@WashDetailActivity.intent.getIntExtra("TIME", 0), "en")
            minute = this@WashDetailActivity.intent.getIntExtra("MIN", 0)
        }

        // Finishing removes this screen, so leaving checkout does not come back to it.
        finish()
    }

    override fun showProgress() {
        super.showProgress()
    }

    override fun hideProgress() {
        super.hideProgress()
    }

    override fun onCountUpdated(count: Int) {
        super.onCountUpdated(count)
    }

    /**
     * Holds the base price for the vehicle type plus the company's extra charge, after both
     * discounts. Extras are never added into it; updateTotalPrice adds them to a local copy.
     */
    private var totalPrice = 0.0
    /**
     * Holds one CartItem per loaded extra, each starting at quantity 0. The same list instance
     * goes to ExtrasAdapter, so its quantity changes are what updateTotalPrice sums.
     */
    private val extras = ArrayList<CartItem>()
    private var offer: ParseObject? = null
    /**
     * This presenter is only started in onCreate. The continue click builds a separate
     * BookingPresenter to save the booking.
     */
    private val presenter = BookingPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wash_detail)
        setSupportActionBar(toolbar)

        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_action_close)

        offer = intent.getParcelableExtra("OFFER")
        // The cart item, its extras and their prices are for this type.
        AppConfig.setVehicleType(intent.getStringExtra("VEHICLE_TYPE"))
        // The offer's companyObj is replaced by the separately passed COMPANY extra before
        // anything reads it.
        offer?.put("companyObj", intent.getParcelableExtra("COMPANY"))

        presenter.start()

        pullBackLayout.setCallback(this)
        layoutReviews.setBackgroundColor(Color.TRANSPARENT)
        layoutReviews.setOnClickListener {
            val reviewsIntent = Intent(this, ReviewsActivity::class.java)
            reviewsIntent.putExtra("DATA", getOffer()?.getParseObject("companyObj"))
            startActivity(reviewsIntent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
        }

        recyclerViewExtras.layoutManager = LinearLayoutManager(this)
        recyclerViewExtras.isNestedScrollingEnabled = false

        // The price key comes from the vehicle type, so "sedan" reads "priceSedan". fetchIfNeeded
        // runs on the main thread here. For example, price 50 plus an extra charge of 10 gives 60.
        offer!!.getDouble("price${intent?.getStringExtra("VEHICLE_TYPE")?.capitalize()}").let {
            totalPrice = it.plus(DorvetiaUtils.extraCharge(offer?.getParseObject("companyObj")?.fetchIfNeeded()))
            textViewPrice.text = DorvetiaUtils.formatPrice(totalPrice, this)
        }

        // The discounts are fractions applied one after the other: 60 with discountSP 0.1 and
        // discount 0.2 gives 60 × 0.9 = 54, then 54 × 0.8 = 43.2. The original price stays visible
        // with a strike-through.
        if (offer!!.getDouble("discount") > 0 || offer!!.getDouble("discountSP") > 0) {
            textViewOfferPrice.visibility = View.VISIBLE
            textViewPrice.paintFlags = textViewPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            totalPrice = totalPrice * (1 - offer!!.getDouble("discountSP"))
            totalPrice = totalPrice * (1 - offer!!.getDouble("discount"))
            textViewOfferPrice.text = DorvetiaUtils.formatPrice(totalPrice, this)
        }

        // The extras are still empty at this point, so the button shows the discounted base price.
        updateTotalPrice()

        cardViewContinue.setOnClickListener {

            // Without a phone number the click only opens the mobile-number screen, and the user
            // has to tap continue again afterwards.
            if (ParseUser.getCurrentUser().getString("phone") == null)
                startActivity(Intent(this, ChangeMobileActivity::class.java))
            else {

                // A TIME of -1 skips booking. An unsaved Order is built here and handed to
                // ReorderActivity instead.
                if (intent?.getIntExtra("TIME", 0) == -1) {
                    val order = ParseObject("Order")
                    order.put("items", DorvetiaUtils.serializeItems(getOffer()!!)!!)
                    order.put("discount", getOffer()!!.getDouble("discount"))

                    // The stored price is the undiscounted base plus the extra charge. Both
                    // discount fractions are stored separately in the order.
                    order.put("price", getOffer()!!.getDouble("price${intent?.getStringExtra("VEHICLE_TYPE")?.capitalize()}").plus(
                            DorvetiaUtils.extraCharge(getOffer()?.getParseObject("companyObj")?.fetchIfNeeded())))
                    order.put("serviceDuration", getOffer()!!.getDouble("slots"))
                    // This fetch also blocks the main thread when the company is not yet loaded.
                    order.put("commission", getOffer()!!.getParseObject("companyObj")!!
                            .fetchIfNeeded<ParseObject>().getDouble("commission"))
                    order.put("discount", getOffer()!!.getDouble("discount"))
                    order.put("companyObj", getOffer()!!.getParseObject("companyObj")!!)
                    order.put("SPDiscount", getOffer()!!.getDouble("discountSP"))
                    // The list holds every loaded extra, including those still at quantity 0.
                    if (getExtras().size > 0) order.put("extras", DorvetiaUtils.serializeExtras(getExtras()))
                    // Both branches open ReorderActivity. Only this one marks the order with
                    // reorder=true and forwards the REORDER flag as received.
                    if (intent!!.getBooleanExtra("REORDER", false)) {
                        order.put("reorder", java.lang.Boolean.TRUE)
                        val reorder = this@WashDetailActivity.intent.getBooleanExtra("REORDER", false)
                        val intent = Intent(this, ReorderActivity::class.java)
                        intent.apply {
                            putExtra("ORDER", order)
                            putExtra("OFFER", getOffer())
                            putExtra("REORDER", reorder)
                        }
                        startActivity(intent)
                    } else {
                        val intent = Intent(this, ReorderActivity::class.java)
                        intent.apply {
                            putExtra("ORDER", order)
                            putExtra("OFFER", getOffer())
                            putExtra("REORDER", false)
                        }
                        startActivity(intent)
                    }

                    finish()

                } else {
                    // The dialog stays open until the presenter calls back openCheckout or
                    // onError, and both of them dismiss it. DATE must be present or the !! throws.
                    showProgressDialog()
                    BookingPresenter(this).saveBooking(getOffer()!!, getExtras(),
                            intent.getIntExtra("TIME", 0), intent?.getStringExtra("DATE")!!,
                            intent.getIntExtra("MIN", 0))
                }
            }
        }

        // The company may arrive unfetched. After the background fetch, the full object replaces
        // it and the details are bound again with no included-items text; a failed fetch shows
        // its error.
        offer!!.getParseObject("companyObj")?.fetchIfNeededInBackground(GetCallback<ParseObject> { complete, e ->
            run {
                if (e == null) {
                    getOffer()!!.put("companyObj", complete)
                    bindOfferDetails("")
                } else DorvetiaUtils.showToast(e.localizedMessage, this)
            }
        })
        // The extras query runs alongside the company fetch, and either one may finish first.
        loadExtras()
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, including when coming back from another screen, so the
        // slide-in animation can repeat.
        overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim)
    }

    /**
     * Adds each extra's vehicle-type price once per unit of quantity on top of the discounted
     * base; extras themselves are not discounted. For example, a base of 43.2 plus an extra priced
     * 5 at quantity 2 gives 53.2. Only the button text changes.
     */
    override fun updateTotalPrice() {

        var total = totalPrice
        extras.forEach {
            if (it.quantity > 0) for (i in 0 until it.quantity) {
                val item = it.parseObject
                total = total.plus(item.getDouble("price${intent?.getStringExtra("VEHICLE_TYPE")?.capitalize()}"))
            }
        }

        textViewContinue.text = getString(R.string.continue_) +
                " (%s)".format(DorvetiaUtils.formatPrice(total, this))

    }

    override fun onPullStart() {

    }

    /**
     * Builds the included-items text in the order of the offer's includedItems ids, using each
     * matching item's localized title. For example, ids [a, b] with titles Foam and Wax give
     * "Foam, Wax", and Arabic uses the Arabic comma.
     */
    override fun onItemsLoaded(itemsList: List<ParseObject>) {

        val itemsIncluded = offer?.getList<String>("includedItems")
        var includedItemsStr = ""
        val isEnglish = (AppConfig.getLanguage() == "en")
        if (itemsIncluded != null && itemsIncluded.size > 0)
            for (i in itemsIncluded.indices)
                items@ for (item in itemsList)
                    if (itemsIncluded[i] == item.objectId) {
                        includedItemsStr += item.getString(if (isEnglish) "titleEn" else "titleAr") +
                                if (i < itemsIncluded.size - 1) "${if (isEnglish) ", " else "، "}" else ""
                        // The inner loop stops at the first item whose objectId matches, so each
                        // id adds at most one title.
                        break@items
                    }
        bindOfferDetails(includedItemsStr)
    }

    /**
     * Finds extras whose offerObjectId is this offer's id. Only those with isEnabled explicitly
     * false are dropped, so a missing flag still counts. Results are ordered by sortNumber, then
     * by maxQuantity.
     */
    private fun loadExtras() {
        val query = ParseQuery.getQuery<ParseObject>("Extra")
        query.whereContainedIn("offerObjectId", listOf(offer?.objectId))
        query.whereNotEqualTo("isEnabled", false)
        query.orderByAscending("sortNumber")
        query.addAscendingOrder("maxQuantity")
        query.findInBackground { objects, e ->
            run {
                try {
                    if (e == null) {
                        // The section is only shown when there is at least one result; otherwise
                        // the views keep their layout visibility.
                        if (objects.size > 0) {
                            textViewAddExtras.visibility = View.VISIBLE
                            recyclerViewExtras.visibility = View.VISIBLE
                        }

                        // New items are appended to the shared list. loadExtras is only called
                        // once, from onCreate.
                        objects.forEach { extra -> extras.add(CartItem(0, extra)) }

                        recyclerViewExtras.adapter = ExtrasAdapter(extras, this)
                    } else DorvetiaUtils.showToast(e.localizedMessage, this)
                } catch (e: Exception) {
                    DorvetiaUtils.showToast(e.localizedMessage, this)
                }
            }
        }
    }

    /**
     * The toolbar's close icon behaves like back, and the super result is still returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The slide-down exit mirrors the slide-in from onStart.
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down)
    }

    /**
     * Returns the live list rather than a copy, so callers see the adapter's current quantities.
     */
    fun getExtras(): ArrayList<CartItem> {
        return this.extras
    }

    fun getOffer(): ParseObject? {
        return this.offer
    }
}
