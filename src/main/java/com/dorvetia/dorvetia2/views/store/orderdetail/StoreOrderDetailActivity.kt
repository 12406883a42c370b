/*
 * Displays one store order that arrives as the "ORDER" intent extra. onCreate fills the status,
 * date, payment and total views straight from that order, then asks the presenter to load the
 * delivery address and the order items. The presenter answers through the OrderDetailView
 * callbacks (showAddress, showOrderItems, showMessage, requestReview). Rating a delivered order
 * goes from the rate button, through a comment dialog, to presenter.rateOrder, and then
 * requestReview. Pressing back returns the list position and the order to the caller as a
 * RESULT_OK result.
 */
package com.dorvetia.dorvetia2.views.store.orderdetail

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RatingBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.map.MapActivity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.parse.ParseObject
import com.squareup.picasso.Picasso
import java.util.Locale

class StoreOrderDetailActivity : BaseActivity(), OrderDetailView,
    OrderActionListener {

    /**
     * Built while the activity is being constructed and handed this activity, so it already exists
     * before onCreate starts the loads.
     */
    val presenter: OrderDetailPresenter = OrderDetailPresenter(this)

    /**
     * Assigned in onCreate before anything reads it. Reading it before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var order: ParseObject
    /**
     * elapsedRealtime timestamp of the last tap on the location row, used to drop double taps.
     */
    private var lastClickTime: Long = 0

    /**
     * Hands back the position the caller sent (0 if it sent none) together with the current order
     * object, so the caller can update that entry in its list.
     */
    override fun onBackPressed() {

        val intent: Intent = Intent()
        intent.putExtra("POS", getIntent().getIntExtra("POS", 0))
        intent.putExtra("ORDER", order)
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_order_detail)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)


        // The order must be set before bindOrderDetails and the presenter calls below. A missing
        // extra makes the !! throw.
        order = getIntent().getParcelableExtra<ParseObject>("ORDER")!!
        bindOrderDetails()
        setupRatingSubmit()
        // One progress dialog covers both loads. Only showOrderItems or showMessage dismisses it;
        // showAddress does not.
        showProgressDialog()


        // The order must have an addressObj, otherwise !! throws here.
        presenter.loadAddress(order.getParseObject("addressObj")!!)
        presenter.loadOrderItems(order)


    }


    private fun bindOrderDetails() {
        // Only "confirmed", "delivered" and "canceled" change the status texts. Any other status
        // keeps whatever the layout defines.
        if (order.getString("status") == "confirmed") {
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryStatus).text = getString(R.string.confirmed)
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryStatusMessage).text =
                getString(R.string.your_order_is_being_prepared_and_delivered)
        } else if (order.getString("status") == "delivered") {
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryStatus).text = getString(R.string.delivered)
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryStatusMessage).text = getString(R.string.delivered)

            // The rate panel appears only for a delivered order whose clientRating reads 0.0. If
            // reading it throws, the error is logged and the panel stays as the layout set it.
            try {
                if (order.getDouble("clientRating") == 0.0) {
                    findViewById<ConstraintLayout>(R.id.layoutRate).visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }


        } else if (order.getString("status") == "canceled") {
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryStatus).text = getString(R.string.cancelled)
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryStatusMessage).text =
                getString(R.string.this_order_hasbeen_cancelled)
            findViewById<DorvetiaTextView>(R.id.textViewDeliveryStatus).setTextColor(Color.RED)

        }


        // Whole days until dayDate, rounded up. Example: 36 hours ahead is 1.5 days and ceil gives
        // 2. Twelve hours in the past gives ceil(-0.5), which is 0, so dates further back give
        // negative counts.
        val daysLeft: Int =
            Math.ceil((order.getDate("dayDate")!!.time - DorvetiaUtils.getCurrentDate().time) / (1000.0 * 60 * 60 * 24)).toInt()
        findViewById<DorvetiaTextView>(R.id.textViewDate).text =
            DorvetiaUtils.dateFormat().format(order.getDate("placedAt")) + ", " + String.format(
                getString(R.string.delivery_within_days), daysLeft
            )
        findViewById<DorvetiaTextView>(R.id.textViewDelivery).text =
            DorvetiaUtils.formatPrice(order.getDouble("deliveryCharge"), this)


        findViewById<RecyclerView>(R.id.recyclerViewStoreCart).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViewStoreCart).isNestedScrollingEnabled = false
        // Case-insensitive match, so "COD" counts as cash. Any other value, including a missing
        // one, is shown as knet.
        if (order.getString("paymentMethod").equals("cod", true)) {
            findViewById<DorvetiaTextView>(R.id.textViewPaymentType).text = getString(R.string.cash)
        } else {
            findViewById<DorvetiaTextView>(R.id.textViewPaymentType).text = getString(R.string.knet)
        }


        // Total shown is price plus delivery charge. Example: 10.5 + 1.0 is formatted from 11.5.
        findViewById<DorvetiaTextView>(R.id.textViewTotal).text = DorvetiaUtils.formatPrice(
            order.getDouble("price")
                    + order.getDouble("deliveryCharge"), this
        )

    }

    private fun setupRatingSubmit() {


        findViewById<DorvetiaButton>(R.id.buttonRate).setOnClickListener {
            // A rating below one star is refused with a toast. Otherwise a comment dialog opens.
            if (findViewById<RatingBar>(R.id.ratingBar).rating < 1) {
                DorvetiaUtils.showToast(
                    getString(R.string.please_select_rating_before_you_proceed),
                    this
                )
            } else {


                val dialog = Dialog(this)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_comment)
                // A transparent window background lets the dialog layout draw its own shape, and
                // the width stretches to the screen.
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.window?.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
                dialog.findViewById<DorvetiaButton>(R.id.btnCancel).setOnClickListener {
                    dialog.dismiss()
                }

                // The rating is truncated to an int (3.5 becomes 3). The comment is sent as typed
                // and may be empty.
                dialog.findViewById<DorvetiaButton>(R.id.btnConfirm).setOnClickListener {
                    dialog.dismiss()
                    showProgressDialog()
                    presenter.rateOrder(
                        order,
                        findViewById<RatingBar>(R.id.ratingBar).rating.toInt(),
                        dialog.findViewById<DorvetiaEditText>(R.id.editTextComment).text.toString()
                    )
                }

                dialog.show()


            }
        }
    }


    /**
     * Presenter callback with the loaded address. It formats the address in the app's language and
     * loads a static map image.
     */
    override fun showAddress(address: ParseObject) {
        findViewById<DorvetiaTextView>(R.id.textViewLocation).text = DorvetiaUtils.formatAddress(
            address, AppConfig.getLanguage()
        )

        try {
            val lat = address.getParseGeoPoint("location")?.latitude
            val lon = address.getParseGeoPoint("location")?.longitude
            // Locale.ENGLISH keeps decimals as dots in the URL. The two "%7C" pieces are passed as
            // arguments so Formatter does not read them as format specifiers. The center and the
            // marker both use the same coordinates. Any failure is logged and the image is left
            // empty.
            Picasso.get()
                .load(
                    String.format(
                        Locale.ENGLISH,
                        "https://maps.googleapis.com/maps/api/staticmap?" + "center=%f,%f&zoom=16&size=500x300&maptype=roadmap" + "&markers=size:mid%scolor:0x50B1E5" + "%s%f,%f&key=%s",
                        lat,
                        lon,
                        "%7C",
                        "%7C",
                        lat,
                        lon,
                        getString(R.string.google_api_key)
                    )
                )
                .into(findViewById<AppCompatImageView>(R.id.imageViewMap))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // lastClickTime is updated on every tap, even ignored ones. Example: taps at 5000 ms and
        // 5600 ms leave the second ignored and the stamp at 5600, so a third tap at 6400 ms is
        // ignored too.
        findViewById<LinearLayout>(R.id.layoutLocation).setOnClickListener {
            // ignore repeated taps within one second
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                val intent = Intent(this, MapActivity::class.java)
                intent.putExtra("AREA", address.getParseObject("areaObj"))
                intent.putExtra("NAVIGATE", true)
                intent.putExtra("ADDRESS", address)
                // Coordinates are sent as strings. Without its own location the address falls back
                // to its area's location. If that is also missing, toString on null yields "null".
                if (address.getParseGeoPoint("location") != null) {
                    intent.putExtra(
                        "LAT",
                        address.getParseGeoPoint("location")!!.latitude.toString()
                    )
                    intent.putExtra(
                        "LONG",
                        address.getParseGeoPoint("location")!!.longitude.toString()
                    )
                } else {
                    intent.putExtra(
                        "LAT",
                        address.getParseObject("areaObj")
                            ?.getParseGeoPoint("location")?.latitude.toString()
                    )
                    intent.putExtra(
                        "LONG",
                        address.getParseObject("areaObj")?.getParseGeoPoint("location")
                            ?.longitude.toString()
                    )
                }
                startActivity(intent)
            }
            lastClickTime = SystemClock.elapsedRealtime()
        }

    }

    /**
     * Adapter callback. It shows progress and submits the opinion for the item against this order.
     */
    override fun sendOpinion(opinion: String, parseObject: ParseObject) {
        showProgressDialog()
        presenter.submitOpinion(opinion, parseObject, order)

    }


    /**
     * Presenter callback. Each order item is mapped to its storeItemObj at the same index, so the
     * adapter gets two parallel lists. An item without storeItemObj makes !! throw.
     */
    override fun showOrderItems(orderItems: List<ParseObject>) {

        dismissProgressDialog()
        val storeItems: MutableList<ParseObject> = ArrayList()
        for (orderItemObj in orderItems) {
            storeItems.add(orderItemObj.getParseObject("storeItemObj")!!)
        }
        findViewById<RecyclerView>(R.id.recyclerViewStoreCart).adapter = OrderItemsAdapter(
            order,
            storeItems,
            orderItems,
            this
        )


    }

    /**
     * Ends any progress dialog before showing the presenter's text as a toast.
     */
    override fun showMessage(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showToast(msg, this)
    }

    /**
     * Called after a rating is saved. It hides the rate panel, then starts the Play in-app review
     * flow only when the rating bar still truncates to exactly 5, so 4.5 does not qualify. A
     * failed request is skipped and the flow's outcome is ignored.
     */
    override fun requestReview() {
        dismissProgressDialog()
        findViewById<ConstraintLayout>(R.id.layoutRate).visibility = View.GONE

        if (findViewById<RatingBar>(R.id.ratingBar).rating.toInt() == 5) {
            val manager: ReviewManager = ReviewManagerFactory.create(this)
            val request: Task<ReviewInfo> = manager.requestReviewFlow()
            request.addOnCompleteListener(object : OnCompleteListener<ReviewInfo> {
                override fun onComplete(task: Task<ReviewInfo>) {
                    if (task.isSuccessful) {
                        val reviewInfo: ReviewInfo = task.result

                        val flow: Task<Void> = manager.launchReviewFlow(
                            this@StoreOrderDetailActivity,
                            reviewInfo
                        )
                        flow.addOnCompleteListener { _ ->
                        }
                    }

                }
            })
        }

    }


    override fun onOrderChanged(order: ParseObject?) {
    }


    /**
     * The toolbar up arrow goes through onBackPressed, so it returns the same result as the back
     * key.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.getItemId()) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

}
