/*
 * Lets the user pay for an existing order by KNET, card or stored credit. In onCreate the order
 * and total come from the launching intent, the credit balance is requested from
 * CheckoutPresenter, and each pay button asks PaymentController to start a payment. When openKnet
 * is called, it keeps the transaction and launches KnetActivity with a request code chosen by
 * payment method. onActivityResult then confirms the payment or marks the transaction failed.
 * finishWithOrder hands the updated order back to the caller as RESULT_OK.
 */
package com.dorvetia.dorvetia2.views.myorders.detail.pay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.models.TimeSlot
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.checkout.CheckoutPresenter
import com.dorvetia.dorvetia2.views.checkout.CheckoutView
import com.dorvetia.dorvetia2.views.knet.KnetActivity
import com.parse.ParseObject
import com.parse.ParseUser

class PayActivity : BaseActivity(), PayView, CheckoutView {
    /**
     * All three pay buttons share this value, so a tap on any of them within 1000 ms of the
     * previous tap on any of them is ignored. It is updated even for ignored taps, so rapid
     * repeated tapping stays suppressed.
     */
    private var lastClickTime: Long = 0
    /**
     * Credit in the app currency, set by onCreditLoaded; it decides which credit prompt is shown.
     */
    private var creditBalance: Double = 0.0
    /**
     * Amount due, read from the TOTAL extra in onCreate (0.0 if absent). It is used for the credit
     * comparison and is passed to confirmPayment.
     */
    var totalAmount: Double = 0.0
    var orderObject: ParseObject? = null
    /**
     * The transaction being paid, either set by openKnet or built locally for a credit payment.
     * onActivityResult needs it non-null on a successful result and marks it failed on cancel.
     */
    var transactionObject: ParseObject? = null
    private val checkoutPresenter = CheckoutPresenter(this)
    val paymentController: PaymentController = PaymentController(this)

    /**
     * CheckoutView callbacks that this screen does not use only defer to the inherited
     * implementation.
     */
    override fun onCharityLoaded(charityObject: ParseObject) {
        super.onCharityLoaded(charityObject)
    }

    /**
     * Also dismisses the progress dialog opened by a tap or a result handler, so a failed request
     * does not leave it showing.
     */
    override fun showError(msg: String) {
        DorvetiaUtils.showMessage(msg, this@PayActivity)
        dismissProgressDialog()
    }

    override fun showMessageRes(messageRes: Int) {
        super.showMessageRes(messageRes)
    }

    override fun onOrderPlaced(order: ParseObject) {
        super.onOrderPlaced(order)
    }

    override fun onPaymentUrlReceived(paymentURL: String, transaction: ParseObject, total: Double) {
        super.onPaymentUrlReceived(paymentURL, transaction, total)
    }

    override fun openKnet(url: String, paymentType: String, isCredit: Boolean, transaction: ParseObject) {
        // Stored before leaving, so onActivityResult can confirm or fail this same transaction.
        this.transactionObject = transaction
        dismissProgressDialog()
        val intent: Intent = Intent(this@PayActivity, KnetActivity::class.java)
                .putExtra("URL", url)
                .putExtra("PRICE", transaction.getDouble("transactionAmount"))
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        // The request code records how the payment was started. An isCredit payment uses
        // knetCreditRequestCode, type "cc" uses the payment code, and any other type uses the KNET
        // code. onActivityResult branches on this code.
        if (isCredit)
            startActivityForResult(intent, AppConfig.knetCreditRequestCode())
        else
            startActivityForResult(intent, if (paymentType == "cc") AppConfig.getPaymentRequestCode() else AppConfig.getKnetRequestCode())
    }

    override fun onPromoCodeReceived(promoCode: ParseObject) {
        super.onPromoCodeReceived(promoCode)
    }

    override fun onCreditLoaded(parseObject: ParseObject) {
        // The balance field is chosen by currency: for a currency "xyz" the field read is
        // "creditXYZ".
        val currency = AppConfig.currency().toUpperCase()
        creditBalance = parseObject.getDouble("credit" + currency)
        // Three cases. With partial credit (0 < balance < total), the screen shows what remains to
        // pay, e.g. balance 3 and total 10 shows 3 available and 7 to pay. With credit at or above
        // the total, it offers to pay fully from credit. With a zero or negative balance, the
        // views keep their layout state.
        if (creditBalance > 0 && creditBalance < totalAmount) {
            findViewById<DorvetiaTextView>(R.id.textViewCredit).setVisibility(View.VISIBLE)
            findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).setVisibility(View.VISIBLE)
            findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).setText(String.format(getString(R.string.credit_available_pay_only), DorvetiaUtils.formatPrice(creditBalance, this@PayActivity), DorvetiaUtils.formatPrice(totalAmount - creditBalance, this@PayActivity)))
            // The icon goes on the trailing side: right for English, left for any other language.
            if (AppConfig.getLanguage() == "en") {
                findViewById<DorvetiaTextView>(R.id.textViewCredit).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_knet_cc, 0)
            } else {
                findViewById<DorvetiaTextView>(R.id.textViewCredit).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_knet_cc, 0, 0, 0)
            }
        } else if (creditBalance > 0) {
            findViewById<DorvetiaTextView>(R.id.textViewCredit).setVisibility(View.VISIBLE)
            findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).setVisibility(View.VISIBLE)
            findViewById<DorvetiaTextView>(R.id.textViewCredit).setText(getString(R.string.use_credit_available))
            findViewById<DorvetiaTextView>(R.id.textViewCurrentBalance).setText(String.format(getString(R.string.credit_available), DorvetiaUtils.formatPrice(parseObject.getDouble("credit" + currency), this@PayActivity)))
            findViewById<DorvetiaTextView>(R.id.textViewCredit).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On a successful KNET or card result, the payment is confirmed using the order from this
        // activity's own intent, not from the result data, plus the ID from the result. data,
        // transactionObject and the ORDER extra must be non-null, or this throws.
        if (requestCode == AppConfig.getKnetRequestCode() && resultCode == Activity.RESULT_OK) {
            showProgressDialog()
            paymentController.confirmPayment(intent?.getParcelableExtra<ParseObject>("ORDER")!!, "knet", data!!.getStringExtra("ID"), totalAmount, transactionObject!!)
        } else if (requestCode == AppConfig.getPaymentRequestCode() && resultCode == Activity.RESULT_OK) {
            showProgressDialog()
            paymentController.confirmPayment(intent?.getParcelableExtra<ParseObject>("ORDER")!!, "cc", data!!.getStringExtra("ID"), totalAmount, transactionObject!!)
        } else if (requestCode == AppConfig.knetCreditRequestCode() && resultCode == Activity.RESULT_OK) {
            showProgressDialog()
            paymentController.updateCredit(0.0, orderObject!!)
            paymentController.confirmPayment(intent?.getParcelableExtra<ParseObject>("ORDER")!!, "knet", data!!.getStringExtra("ID"), totalAmount, transactionObject!!)
        } else if ((requestCode == AppConfig.knetCreditRequestCode() || requestCode == AppConfig.getKnetRequestCode() || requestCode == AppConfig.getPaymentRequestCode()) && resultCode == Activity.RESULT_CANCELED) {
            transactionObject?.put("status", "failed")
            transactionObject?.saveInBackground()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The order may be null here, but later uses of orderObject and the ORDER extra assert
        // non-null.
        orderObject = intent?.getParcelableExtra("ORDER")
        totalAmount = intent!!.getDoubleExtra("TOTAL", 0.0)

        findViewById<DorvetiaTextView>(R.id.btnPayKnet).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                showProgressDialog()
                // The type strings differ ("KNET" here, "cc" for card), and openKnet treats
                // anything other than "cc" as KNET.
                paymentController.requestPayment(intent?.getParcelableExtra<ParseObject>("ORDER")!!, intent!!.getDoubleExtra("TOTAL", 0.0), "KNET", false, 1)
            }
            lastClickTime = SystemClock.elapsedRealtime()
        }
        findViewById<DorvetiaTextView>(R.id.btnPayCredit).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                showProgressDialog()
                paymentController.requestPayment(intent?.getParcelableExtra<ParseObject>("ORDER")!!, intent!!.getDoubleExtra("TOTAL", 0.0), "cc", false, 1)
            }
            lastClickTime = SystemClock.elapsedRealtime()
        }
        // Paying entirely from credit builds a Transactions record locally, with status initiated
        // and the full totalAmount, tied to the current user. It is then handed to payWithCredit.
        findViewById<DorvetiaTextView>(R.id.textViewCredit).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                showProgressDialog()


                //services
                transactionObject = ParseObject("Transactions")
                transactionObject?.put("paymentMethod", "PrePay")
                transactionObject?.put("orderType", "services")
                transactionObject?.put("userObj", ParseUser.getCurrentUser())
                transactionObject?.put("transactionCurrency", AppConfig.currency())
                transactionObject?.put("status", "initiated")
                transactionObject?.put("transactionAmount", totalAmount)

                // Reads orderObject, so a tap throws if the intent carried no ORDER.
                transactionObject?.put("orderId", orderObject!!.objectId)

                paymentController.payWithCredit(intent?.getParcelableExtra<ParseObject>("ORDER")!!, totalAmount, 1, transactionObject!!)


            }

            lastClickTime = SystemClock.elapsedRealtime()


        }

        // The balance arrives through onCreditLoaded, which compares it with totalAmount, so
        // totalAmount must already be read from the intent.
        checkoutPresenter.loadUserCredit()
    }




    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Ends the flow by returning the given order under ORDER with RESULT_OK to the launching
     * activity.
     */
    override fun finishWithOrder(orderObject: ParseObject) {
        dismissProgressDialog()
        val resultIntent = Intent()
        resultIntent.putExtra("ORDER", orderObject)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun onTimeSlotsLoaded(timeSlots: ArrayList<TimeSlot>) {
        super.onTimeSlotsLoaded(timeSlots)
    }

    override fun onAmountChanged(amount: Double) {
        super.onAmountChanged(amount)
    }
}
