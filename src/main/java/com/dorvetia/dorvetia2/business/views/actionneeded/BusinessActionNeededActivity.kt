/*
 * Shows the orders that need action and sends each one to the order detail screen or through a
 * cancellation flow. The list lives in a companion-object ArrayList that is shared by every
 * instance. getOrders exposes it for filling, and the adapter wraps the same list. Detail screens
 * are started with request code 111, and the order they return replaces the entry at the returned
 * position. A cancellation records selectedPosition and hands the choice to the presenter, which
 * answers through removeOrderAndRefresh or showError. Both of those close the progress dialog.
 */
package com.dorvetia.dorvetia2.business.views.actionneeded

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.business.views.orderdetail.BusinessOrderDetailActivity
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.NotificationAdapter
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.parse.ParseObject

class BusinessActionNeededActivity:
    BaseActivity(),
    OrderListView,
    OrderActionListener
{

    private val presenter = ActionNeededPresenter(this)
    // Stays -1 until a cancel dialog opens. showCancelReasonDialog sets it and
    // removeOrderAndRefresh reads it.
    private var selectedPosition = -1

    companion object {
        /**
         * It belongs to the class, not an instance, so its contents outlive activity recreation
         * for as long as the process lives.
         */
        private var actionNeededOrders = ArrayList<ParseObject>()
        fun getOrders(): ArrayList<ParseObject> = actionNeededOrders
    }

    private fun setupRecyclerView(){
        findViewById<RecyclerView>(R.id.recyclerViewActionNeeded).layoutManager = LinearLayoutManager(this)
        // The adapter keeps a reference to this same list, so removals and replacements made here
        // appear after notifyDataSetChanged.
        findViewById<RecyclerView>(R.id.recyclerViewActionNeeded).adapter = ActionNeededAdapter(actionNeededOrders, this)
    }

    // Open the order detail screen
    override fun openOrderDetail(order: ParseObject, position: Int) {
        // All three launches use request code 111, so onActivityResult treats their results alike.
        // POSITION goes out with the order so the result can locate its entry.
        startActivityForResult(Intent(this, BusinessOrderDetailActivity::class.java).apply {
            putExtra("ORDER", order)
            putExtra("POSITION", position)
        }, 111)
    }

    override fun openOrderDetailForDelivery(order: ParseObject, position: Int) {
        startActivityForResult(Intent(this, BusinessOrderDetailActivity::class.java).apply {
            putExtra("ORDER", order)
            // Same launch as openOrderDetail, with an extra ACTION value of DELIVER; the
            // reschedule variant below sends RESCHEDULE.
            putExtra("ACTION", "DELIVER")
            putExtra("POSITION", position)
        }, 111)
    }

    override fun openOrderDetailForReschedule(order: ParseObject, position: Int) {
        startActivityForResult(Intent(this, BusinessOrderDetailActivity::class.java).apply {
            putExtra("ORDER", order)
            putExtra("ACTION", "RESCHEDULE")
            putExtra("POSITION", position)
        }, 111)
    }

    override fun showCancelReasonDialog(order: ParseObject, position: Int) {
        // Stored before the dialog opens so the later success callback knows which row to drop. A
        // second cancel started before the first finishes overwrites it.
        selectedPosition = position
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_notification)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<TextView>(R.id.textViewNotificationTitle).text = getString(R.string.what_is_the_reason)
        dialog.findViewById<TextView>(R.id.textViewNotificationMessage).text = getString(R.string.please_select_one_of_the_cancelation_reasons_below)
        dialog.findViewById<RecyclerView>(R.id.recyclerViewNotifications).layoutManager = LinearLayoutManager(this)
        // Choosing any reason closes this dialog first. "Other Reason", matched
        // case-insensitively, opens a free-text prompt. Every other reason is sent as-is with the
        // flag false.
        dialog.findViewById<RecyclerView>(R.id.recyclerViewNotifications).adapter = NotificationAdapter(listOf("Company delay or no show", "Client delay or no show", "No electricity point found", "Bad parking/location", "Overbooked or duplicate orders", "Other Reason"), object: NotificationAdapter.NotificationSelectListener {
            override fun onItemSelected(item: String) {
                dialog.dismiss()
                if (item.equals("Other Reason", true)) {
                    val alertBuilder = AlertDialog.Builder(this@BusinessActionNeededActivity)
                    alertBuilder.setTitle("Please type the cancellation reason")
                    val text = DorvetiaEditText(this@BusinessActionNeededActivity)
                    text.hint = "Enter Reason"
                    text.maxLines = 3
                    val container = FrameLayout(this@BusinessActionNeededActivity)
                    container.setPaddingRelative(45, 15, 45, 0)
                    container.addView(text)
                    alertBuilder.setView(container)
                    alertBuilder.setPositiveButton("Submit", object: DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, button: Int) {
                            di.dismiss()
                            showProgressDialog()
                            // The true flag marks the reason as typed text rather than one of the
                            // listed choices.
                            presenter.cancelOrder(text.text.toString(), order, true)
                        }
                    })
                    alertBuilder.setNegativeButton("Cancel", object: DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, button: Int) {
                            di.dismiss()
                        }
                    })
                    alertBuilder.show()
                } else {
                    showProgressDialog()
                    presenter.cancelOrder(item, order, false)
                }
            }
        })
        dialog.show()
    }

    override fun showError(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showMessage(msg, this)
    }

    override fun removeOrderAndRefresh() {
        dismissProgressDialog()
        // Removes only when the stored position is below the list size. For example, position 2
        // with 3 orders removes the third order, while position 3 with 3 orders leaves the list
        // unchanged.
        if (actionNeededOrders.size > selectedPosition) {
            actionNeededOrders.removeAt(selectedPosition)
        }
        findViewById<RecyclerView>(R.id.recyclerViewActionNeeded).adapter?.notifyDataSetChanged()
    }

    fun getPresenter(): ActionNeededPresenter = presenter

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 111 && resultCode == RESULT_OK) {
            // Replace the order with the updated one returned from the detail screen
            if (data!!.getIntExtra("POSITION", 0) < actionNeededOrders.size) {
                actionNeededOrders[data.getIntExtra("POSITION", 0)] = data.getParcelableExtra("ORDER")!!
            }
            findViewById<RecyclerView>(R.id.recyclerViewActionNeeded).adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_action_needed)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setupRecyclerView()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow acts like the system back button. The item is still passed to
        // super afterwards.
        if (item?.itemId == android.R.id.home){
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
