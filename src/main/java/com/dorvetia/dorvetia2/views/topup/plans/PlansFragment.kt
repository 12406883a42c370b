/*
 * Shows the wallet balance and the top-up plans, and runs a plan purchase through a payment
 * screen. The presenter loads credit and plans once the view exists; buying a plan leads to
 * openPayment, which keeps the pending transaction and starts the payment activity for a result.
 * onActivityResult then confirms or cancels that transaction, and a confirmed top-up reloads the
 * balance. View references are dropped in onDestroyView, so the callbacks reach them only through
 * null-safe calls.
 */
package com.dorvetia.dorvetia2.views.topup.plans

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.knet.KnetActivity
import com.dorvetia.dorvetia2.views.subscription.subscriptiondetails.SubscriptionDetailsActivity
import com.parse.ParseObject

/**
 * The wallet: its balance, the top-up plans ("pay 10, get 12"), and the way to the weekly-wash
 * subscription. A plan is paid on the gateway page, then its credit is added.
 */
class PlansFragment : Fragment(), PlansView {

    private val presenter = PlansPresenter(this)
    /**
     * Kept in the same order as the list rows, so a clicked position indexes straight into it;
     * refilled on each onPlansLoaded.
     */
    private val plans = ArrayList<ParseObject>()
    /**
     * The transaction waiting for the payment screen's result; cleared as soon as that result
     * arrives.
     */
    private var transaction: ParseObject? = null

    private var textViewBalance: DorvetiaTextView? = null
    private var listView: ListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_plans, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textViewBalance = view.findViewById(R.id.textViewWalletBalance)
        listView = view.findViewById(R.id.listViewPlans)
        listView?.setOnItemClickListener { _, _, position, _ -> presenter.buyPlan(plans[position]) }
        view.findViewById<DorvetiaTextView>(R.id.textViewWalletSubscription).setOnClickListener {
            startActivity(Intent(requireContext(), SubscriptionDetailsActivity::class.java))
        }
        presenter.loadCredit()
        presenter.loadPlans()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        textViewBalance = null
        listView = null
    }

    override fun onPlansLoaded(plans: List<ParseObject>) {
        // The presenter's callback may arrive after the fragment has left its activity; without a
        // context nothing is drawn.
        val context = context ?: return
        this.plans.clear()
        this.plans.addAll(plans)
        listView?.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, plans.map {
            // Each row shows the plan's amount and the credit it gives, e.g. amount 10 and credit
            // 12.
            getString(R.string.wallet_plan, DorvetiaUtils.formatPrice(it.getDouble("amount"), context),
                DorvetiaUtils.formatPrice(it.getDouble("credit"), context))
        })
    }

    override fun onCreditLoaded(user: ParseObject) {
        val context = context ?: return
        // The balance field comes from AppConfig.creditKey(), the same key StoreCartPresenter
        // subtracts wallet payments from.
        val credit = user.getDouble(AppConfig.creditKey())
        textViewBalance?.text = getString(R.string.credit_available, DorvetiaUtils.formatPrice(credit, context))
    }

    override fun openPayment(url: String, transaction: ParseObject) {
        this.transaction = transaction
        val intent = Intent(requireContext(), KnetActivity::class.java)
            .putExtra("URL", url)
            .putExtra("PRICE", transaction.getDouble("transactionAmount"))
        // The request code is what onActivityResult checks to recognise this result.
        startActivityForResult(intent, AppConfig.getKnetRequestCode())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no pending transaction, or for another request code, is ignored.
        val transaction = transaction ?: return
        if (requestCode != AppConfig.getKnetRequestCode()) return
        // Cleared before the presenter call, so a repeated result cannot confirm or cancel the
        // same transaction twice.
        this.transaction = null
        if (resultCode == Activity.RESULT_OK) {
            // The payment screen's ID extra is passed on as is and may be null.
            presenter.confirmTopUp(transaction, data?.getStringExtra("ID"))
        } else {
            presenter.cancelTopUp(transaction)
        }
    }

    override fun onCreditAdded(amount: Double) {
        val context = context ?: return
        DorvetiaUtils.showToast(getString(R.string.your_account_has_been_credited, DorvetiaUtils.formatPrice(amount, context)), context)
        presenter.loadCredit()
    }

    override fun showError(msg: String) {
        val context = context ?: return
        // Empty messages are not shown.
        if (msg.isNotEmpty()) DorvetiaUtils.showToast(msg, context)
    }
}
