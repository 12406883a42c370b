/*
 * Collects a recipient name, email and a voucher amount picked from a two-column grid, then builds
 * a disabled, single-use gift promo code and hands it to the presenter to save. When the presenter
 * reports the code created, the screen checks that the current user has a phone number before
 * asking the presenter to start payment. The presenter answers with a payment URL and transaction,
 * and the Knet screen is opened for a result. A good result goes back to the presenter for
 * confirmation, while showVoucherDialog displays, shares and emails a finished code. The promocode
 * and transaction fields carry state between these callbacks and survive recreation through the
 * saved instance state.
 */
package com.dorvetia.dorvetia2.views.giftvoucher

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.recyclerview.widget.GridLayoutManager
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.knet.KnetActivity
import com.dorvetia.dorvetia2.views.profile.changemobilenumber.ChangeMobileActivity
import com.parse.ParseObject
import com.parse.ParseUser
import kotlinx.android.synthetic.main.activity_gift_voucher.*
import java.util.Calendar

class GiftVoucherActivity : BaseActivity(), GiftVoucherView {


    /**
     * The presenter gets this activity as its view, so its results arrive through the
     * GiftVoucherView callbacks below.
     */
    val presenter = GiftVoucherPresenter(this)
    /**
     * Set only by startKnetPayment or by restored state, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var transaction: ParseObject
    /**
     * Built when send is tapped, then replaced by the presenter's copy in onPromoCodeCreated.
     * startKnetPayment and onActivityResult read it later.
     */
    lateinit var promocode: ParseObject
    /**
     * OnCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gift_voucher)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setupViews()
        // Kept while the payment page is open, in case this screen is rebuilt before its result.
        savedInstanceState?.getParcelable<ParseObject>("PROMOCODE")?.let { promocode = it }
        savedInstanceState?.getParcelable<ParseObject>("TRANSACTION")?.let { transaction = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The isInitialized checks skip whichever step the user has not reached yet, because
        // touching an unset lateinit would throw.
        if (::promocode.isInitialized) outState.putParcelable("PROMOCODE", promocode)
        if (::transaction.isInitialized) outState.putParcelable("TRANSACTION", transaction)
    }

    /**
     * On Home Press
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Both the home arrow and other items still fall through to super, so the return value is
        // whatever the base class reports.
        if (item != null)
            if (item.itemId == android.R.id.home)
                onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Setup Views
     */
    private fun setupViews() {
        val activity = this
        // The adapter is local, so the click listener reads the chosen amount through this
        // captured reference.
        val adapter = GiftVoucherAdapter(DorvetiaUtils.getGiftVoucherOptions())
        recyclerViewGiftVoucher.layoutManager = GridLayoutManager(this, 2)
        recyclerViewGiftVoucher.adapter = adapter
        // With nested scrolling off, the grid moves with its scrolling parent instead of scrolling
        // on its own.
        recyclerViewGiftVoucher.isNestedScrollingEnabled = false

        // Name, email and amount are checked in that order. The first failure shows a message, and
        // nothing is created or sent.
        send_gift_voucher.setOnClickListener {
            val recipient = editTextRecipientName.text.toString()
            if (recipient.isEmpty()) {
                DorvetiaUtils.showMessage(getString(R.string.please_enter_the_recipient_name), activity)
            } else {
                val recipientMail = editTextRecipientEmail.text.toString()
                if (!DorvetiaUtils.isValidEmail(recipientMail)) {
                    DorvetiaUtils.showMessage(getString(R.string.please_enter_a_valid_recipient_email), activity)
                } else {
                    val amount = adapter.getSelectedAmount()
                    // A zero amount is treated as no voucher chosen.
                    if (amount == 0.0) {
                        DorvetiaUtils.showMessage(getString(R.string.please_select_a_gift_voucher), activity)
                    } else {
                        // The expiry date is the current date with one added to its year field.
                        val aYearAhead = Calendar.getInstance()
                        aYearAhead.time = DorvetiaUtils.getCurrentDate()
                        aYearAhead[Calendar.YEAR] = aYearAhead[Calendar.YEAR] + 1
                        promocode = ParseObject("PromoCode")
                        promocode.put("type", "gift")
                        promocode.put("amount", amount)
                        promocode.put("isRedeemAllowed", true)
                        promocode.put("maxTimes", 1)
                        // The code starts disabled and may be used only once (maxTimes 1, not
                        // reusable).
                        promocode.put("isEnabled", false)
                        promocode.put("country", AppConfig.countryCode())
                        promocode.put("isReusable", false)
                        promocode.put("redemptionNumber", 1)
                        promocode.put("activationDate", DorvetiaUtils.getCurrentDate())
                        promocode.put("expiryDate", aYearAhead.time)
                        // The progress dialog stays up across creation and payment start. Every
                        // callback path that stops the flow dismisses it.
                        showProgressDialog()
                        presenter.createPromoCode(promocode)
                    }
                }
            }
        }
    }

    /**
     * On Promo Code Created
     */
    override fun onPromoCodeCreated(promoCode: ParseObject) {
        promocode = promoCode
        // Payment starts only when the user has a non-empty phone. Otherwise the user is sent to
        // change their mobile number, and tapping send again builds a brand-new promo code.
        if (ParseUser.getCurrentUser().has("phone")) {
            val phone = ParseUser.getCurrentUser().getString("phone")!!
            if (phone.isNotEmpty()) {
                presenter.startPayment(promoCode)
            } else {
                dismissProgressDialog()
                startActivity(Intent(this, ChangeMobileActivity::class.java))
            }
        } else {
            dismissProgressDialog()
            startActivity(Intent(this, ChangeMobileActivity::class.java))
        }
    }


    /**
     * Show Error
     */
    override fun showError(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showMessage(msg, this)
    }

    /**
     * Show Voucher Dialog
     */
    override fun showVoucherDialog(promoCode: ParseObject) {
        dismissProgressDialog()
        // The shared text formats the price with "en", while the on-screen text below formats it
        // with this activity.
        val message = String.format("\uD83C\uDF81 I would like to gift you this voucher to be used on Sudsy app:\n\n%s\n\n%s\n\n%s", "The gift voucher is: " + promoCode.getString("code"), DorvetiaUtils.formatPrice(promoCode.getDouble("amount"), "en"), "https://sudsy-links.example/giftvoucher")
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_success_voucher)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The dialog text is the sender's message followed by the recipient name, the code, the
        // price and the link.
        var fullMessage = editTextMessage.text.toString()
        fullMessage += "\n\n" + editTextRecipientName.text + ",\n\n" + getString(R.string.voucher) + ": " + promoCode.getString("code") + "\n\n" + DorvetiaUtils.formatPrice(promoCode.getDouble("amount"), this) + "\n\n" + "https://sudsy-links.example/giftvoucher"
        dialog.findViewById<DorvetiaTextView>(R.id.textViewMessage).text = fullMessage
        // share_text only closes the dialog. gift_message opens the system share chooser with the
        // message built above.
        dialog.findViewById<DorvetiaButton>(R.id.share_text).setOnClickListener(VoucherDismissListener(dialog))
        dialog.findViewById<DorvetiaButton>(R.id.gift_message).setOnClickListener {
            val share = Intent()
            share.action = Intent.ACTION_SEND
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, message)
            startActivity(Intent.createChooser(share, getString(R.string.share)))
        }
        dialog.show()
        // The email is sent with the field values before the lines below clear them, so this order
        // matters.
        DorvetiaUtils.sendGiftVoucherEmail(editTextMessage.text.toString(), editTextRecipientName.text.toString(), editTextRecipientEmail.text.toString(), promoCode, this)
        editTextMessage.setText("")
        editTextRecipientName.setText("")
        editTextRecipientEmail.setText("")
    }

    /**
     * Start Knet Payment
     */
    override fun startKnetPayment(url: String, transaction: ParseObject) {
        // Stored before launching so that onActivityResult can confirm or fail this transaction.
        this.transaction = transaction
        dismissProgressDialog()
        val i = Intent(this, KnetActivity::class.java).putExtra("URL", url).putExtra("PRICE", promocode.getDouble("amount"))
        i.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        // The result returns to onActivityResult under this same request code.
        startActivityForResult(i, AppConfig.getKnetRequestCode())
    }

    /**
     * On Activity Result
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // RESULT_OK hands confirmation to the presenter. RESULT_CANCELED marks the transaction
        // failed and saves it without waiting. Any other result code is ignored.
        if ((requestCode == AppConfig.getKnetRequestCode()) && resultCode == Activity.RESULT_OK) {
            showProgressDialog()
            presenter.confirmPayment(promocode, transaction)
        } else if ((requestCode == AppConfig.getKnetRequestCode()) && resultCode == Activity.RESULT_CANCELED) {
            transaction.put("status", "failed")
            transaction.saveInBackground()
        }
    }

    /**
     * A nested, non-inner class holds only the dialog, not the activity, and dismisses that dialog
     * on click.
     */
    class VoucherDismissListener(var dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }
}
