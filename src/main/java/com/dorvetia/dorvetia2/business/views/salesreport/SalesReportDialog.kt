/*
 * Builds a read-only report from counts and totals packed into the fragment arguments, so the
 * dialog can rebuild its text from them when recreated.
 */
package com.dorvetia.dorvetia2.business.views.salesreport

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.DorvetiaUtils

/**
 * The sales report of a date range: orders and totals per payment method, vehicles washed, extras
 * sold and Dorvetia's commission.
 */
class SalesReportDialog : DialogFragment() {

    companion object {
        fun newInstance(otherSalesCount: Int, knetSalesCount: Int, ccSalesCount: Int, promoSalesCount: Int,
                        otherSalesTotal: Double, knetSalesTotal: Double, ccSalesTotal: Double, promoSalesTotal: Double,
                        sedanCarsCount: Int, suvCarsCount: Int, cuvCarsCount: Int, motorcycleCount: Int, boatCount: Int,
                        extrasCount: Int, commissionsTotal: Double): SalesReportDialog {
            val dialog = SalesReportDialog()
            dialog.arguments = Bundle().apply {
                // Read back by index: 0–3 are the payment-method counts (knet, cc, promo, other),
                // 4–8 the vehicle counts, 9 the extras. The other count is the first parameter but
                // is stored at index 3.
                putIntArray("COUNTS", intArrayOf(knetSalesCount, ccSalesCount, promoSalesCount, otherSalesCount,
                    sedanCarsCount, suvCarsCount, cuvCarsCount, motorcycleCount, boatCount, extrasCount))
                // 0–3 are the method totals in the same order as the counts; 4 is the commission.
                putDoubleArray("TOTALS", doubleArrayOf(knetSalesTotal, ccSalesTotal, promoSalesTotal, otherSalesTotal, commissionsTotal))
            }
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val counts = requireArguments().getIntArray("COUNTS")!!
        val totals = requireArguments().getDoubleArray("TOTALS")!!
        val methods = listOf(R.string.knet, R.string.cc, R.string.promo, R.string.business_report_other)
        val vehicles = listOf(R.string.sedan, R.string.suv, R.string.cuv, R.string.motorcycle, R.string.boat)
        val lines = ArrayList<String>()
        methods.forEachIndexed { i, name ->
            lines.add(getString(R.string.business_report_sales, getString(name), counts[i], DorvetiaUtils.formatPrice(totals[i], requireContext())))
        }
        // The grand total sums only the four method totals and leaves out the commission; for
        // example 10 + 5 + 0 + 2.5 gives 17.5.
        lines.add(getString(R.string.business_report_total, DorvetiaUtils.formatPrice(totals.take(4).sum(), requireContext())))
        // Vehicle i reads counts[4 + i], so boat, the fifth, reads counts[8].
        vehicles.forEachIndexed { i, name -> lines.add(getString(name) + ": " + counts[4 + i]) }
        lines.add(getString(R.string.extras) + ": " + counts[9])
        lines.add(getString(R.string.business_report_commission, DorvetiaUtils.formatPrice(totals[4], requireContext())))
        // A null click listener just dismisses the dialog on OK.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.business_sales_report)
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton(R.string.ok, null)
            .create()
    }
}
