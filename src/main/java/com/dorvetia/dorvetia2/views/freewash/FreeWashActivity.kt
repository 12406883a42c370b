/*
 * Shows a loyalty screen that counts the user's orders as stamps toward a free wash and, once
 * enough are collected, opens the free-wash booking screen. On creation it shows a progress dialog
 * and asks the presenter for both the orders and the service, and the presenter answers through
 * the OrderView callbacks onOrdersLoaded, onServiceLoaded or showError. The service arrives in
 * category, which the wash button reads, so the two loads may finish in either order. The orders
 * callback or the error callback dismisses the dialog; the service callback does not.
 */
package com.dorvetia.dorvetia2.views.freewash

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.parse.ParseObject

class FreeWashActivity : BaseActivity(), OrderView {

    /**
     * The presenter is built with this activity as its view, so its results come back through the
     * overridden callbacks below.
     */
    private val presenter = FreeWashPresenter(this)
    /**
     * Stays null until onServiceLoaded stores the service, and the wash button checks it before
     * launching the next screen.
     */
    private var category: ParseObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_free_wash)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        setupBackButton()

        // Shown before both loads start; only onOrdersLoaded or showError dismisses it, so a
        // service result alone leaves it on screen.
        showProgressDialog()
        presenter.loadOrders()
        presenter.loadService()
    }

    private fun setupBackButton() {
        findViewById<CardView>(R.id.backButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
    }

    override fun showError(message: String) {
        this.dismissProgressDialog()

        DorvetiaUtils.showMessage(message, this)
    }

    @SuppressLint("SetTextI18n")
    override fun onOrdersLoaded(orders: List<ParseObject>) {
        this.dismissProgressDialog()

        val tv = findViewById<DorvetiaTextView>(R.id.completeCountTextView)

        // The label shows completed orders over the threshold, so three orders give "(3/", then
        // the presenter's constant, then ")".
        tv.text = String.format("(%d/%d)", orders.size, FreeWashPresenter.STAMPS_FOR_FREE_WASH)

        // One filled loyalty stamp per completed order
        for (i in 0 until orders.size) {
            // Only indices 0 to 6 have branches, so each of the first seven orders fills its own
            // slot image, shows its text and raises the image to full opacity; for example four
            // orders fill slots 1 to 4, and further orders draw nothing more.
            when (i) {
                0 -> {
                    findViewById<AppCompatImageView>(R.id.loyalty1ImageView)
                        .setImageResource(R.drawable.loyalty_filled)

                    findViewById<DorvetiaTextView>(R.id.loyalty1TextView)
                        .visibility = View.VISIBLE

                    findViewById<AppCompatImageView>(R.id.loyalty1ImageView)
                        .alpha = 1f
                }
                1 -> {
                    findViewById<AppCompatImageView>(R.id.loyalty2ImageView)
                        .setImageResource(R.drawable.loyalty_filled)

                    findViewById<DorvetiaTextView>(R.id.loyalty2TextView)
                        .visibility = View.VISIBLE

                    findViewById<AppCompatImageView>(R.id.loyalty2ImageView)
                        .alpha = 1f
                }
                2 -> {
                    findViewById<AppCompatImageView>(R.id.loyalty3ImageView)
                        .setImageResource(R.drawable.loyalty_filled)

                    findViewById<DorvetiaTextView>(R.id.loyalty3TextView)
                        .visibility = View.VISIBLE

                    findViewById<AppCompatImageView>(R.id.loyalty3ImageView)
                        .alpha = 1f
                }
                3 -> {
                    findViewById<AppCompatImageView>(R.id.loyalty4ImageView)
                        .setImageResource(R.drawable.loyalty_filled)

                    findViewById<DorvetiaTextView>(R.id.loyalty4TextView)
                        .visibility = View.VISIBLE

                    findViewById<AppCompatImageView>(R.id.loyalty4ImageView)
                        .alpha = 1f
                }
                4 -> {
                    findViewById<AppCompatImageView>(R.id.loyalty5ImageView)
                        .setImageResource(R.drawable.loyalty_filled)

                    findViewById<DorvetiaTextView>(R.id.loyalty5TextView)
                        .visibility = View.VISIBLE

                    findViewById<AppCompatImageView>(R.id.loyalty5ImageView)
                        .alpha = 1f
                }
                5 -> {
                    findViewById<AppCompatImageView>(R.id.loyalty6ImageView)
                        .setImageResource(R.drawable.loyalty_filled)

                    findViewById<DorvetiaTextView>(R.id.loyalty6TextView)
                        .visibility = View.VISIBLE

                    findViewById<AppCompatImageView>(R.id.loyalty6ImageView)
                        .alpha = 1f
                }
                6 -> {
                    findViewById<AppCompatImageView>(R.id.loyalty7ImageView)
                        .setImageResource(R.drawable.loyalty_filled)

                    findViewById<DorvetiaTextView>(R.id.loyalty7TextView)
                        .visibility = View.VISIBLE

                    findViewById<AppCompatImageView>(R.id.loyalty7ImageView)
                        .alpha = 1f
                }
            }
        }

        // The wash button becomes opaque, shows its tick and gets a click handler only once the
        // count reaches the threshold; below it, this method sets no listener on the button.
        if (orders.size >= FreeWashPresenter.STAMPS_FOR_FREE_WASH) {
            findViewById<CardView>(R.id.buttonWash).apply {
                alpha = 1f
            }

            findViewById<AppCompatImageView>(R.id.checkBoxTick)
                .visibility = View.VISIBLE

            findViewById<CardView>(R.id.buttonWash).setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // If the service has not arrived yet, the click asks the presenter to load it
                    // again instead of opening the next screen with a null category; a later click
                    // goes through once onServiceLoaded has set it.
                    if (category == null) {
                        presenter.loadService()
                    } else {
                        // The service is passed under CATEGORY, which the detail screen reads back
                        // as a parcelable when it places the order.
                        startActivity(Intent(this@FreeWashActivity, FreeWashDetailSelectionActivity::class.java)
                            .putExtra("CATEGORY", category))
                    }
                }
            })
        }
    }

    fun getPresenter(): FreeWashPresenter {
        return this.presenter
    }

    fun getCategory(): ParseObject? {
        return category
    }

    @SuppressLint("SetTextI18n")
    override fun onServiceLoaded(service: ParseObject) {
        this.category = service

        // The details text is the localized heading, a blank line, then detailsEn when the app
        // language is en and detailsAr for any other language.
        findViewById<DorvetiaTextView>(R.id.orderDetailTextView)
            .text = "${getString(R.string.service_details)}\n\n${if (AppConfig.getLanguage()
                .equals("en")
        ) service.getString("detailsEn") else service.getString("detailsAr")}"
    }

}
