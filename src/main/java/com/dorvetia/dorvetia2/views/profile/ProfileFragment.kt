/*
 * Fills the account header from the cached current user, then wires each action row by type.
 * Customer rows start their screens, while for a driver most rows are hidden. The type comes only
 * from the arguments. The language, country and logout actions cast the host to BaseActivity, and
 * country and logout show its progress dialog while their background call runs.
 */
package com.dorvetia.dorvetia2.views.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppUtils
import com.dorvetia.dorvetia2.utils.ConfigFetchCallback
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaTextView
import com.dorvetia.dorvetia2.views.changecountry.ChangeCountryActivity
import com.dorvetia.dorvetia2.views.freewash.FreeWashActivity
import com.dorvetia.dorvetia2.views.giftvoucher.GiftVoucherActivity
import com.dorvetia.dorvetia2.views.myorders.MyOrdersActivity
import com.dorvetia.dorvetia2.views.notifications.NotificationsActivity
import com.dorvetia.dorvetia2.views.refer.ReferActivity
import com.dorvetia.dorvetia2.views.share.ShareActivity
import com.dorvetia.dorvetia2.views.splash.SplashActivity
import com.dorvetia.dorvetia2.views.topup.plans.WalletActivity
import com.parse.ParseConfig
import com.parse.ParseUser

/**
 * The signed-in user's account: name, e-mail and phone, then the account actions. A customer
 * ("customer", the home screen's profile tab) also reaches the profile, notifications, referral,
 * sharing, orders and the country; a driver ("driver", the driver's profile screen) only the
 * language and logging out. The host is a BaseActivity.
 */
class ProfileFragment : Fragment() {

    companion object {
        const val TYPE_CUSTOMER = "customer"
        const val TYPE_DRIVER = "driver"

        private const val ARG_TYPE = "TYPE"

        fun newInstance(type: String): ProfileFragment {
            val fragment = ProfileFragment()
            val arguments = Bundle()
            arguments.putString(ARG_TYPE, type)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * A fragment created without arguments behaves as the customer profile.
     */
    private val type: String get() = arguments?.getString(ARG_TYPE) ?: TYPE_CUSTOMER

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val user = ParseUser.getCurrentUser()
        // Falls back to the username when there is no fullName; with no signed-in user, the name
        // and e-mail are set to null.
        view.findViewById<DorvetiaTextView>(R.id.textViewProfileName).text = user?.getString("fullName") ?: user?.username
        view.findViewById<DorvetiaTextView>(R.id.textViewProfileEmail).text = user?.email
        view.findViewById<DorvetiaTextView>(R.id.textViewProfilePhone).text = DorvetiaUtils.formatPhone(user?.getString("phone"))

        // Four rows share one rule: customers get a click that starts the mapped screen, and
        // drivers get the row hidden.
        val screens = mapOf(
            R.id.textViewProfileEdit to ProfileActivity::class.java,
            R.id.textViewProfileNotifications to NotificationsActivity::class.java,
            R.id.textViewProfileRefer to ReferActivity::class.java,
            R.id.textViewProfileShare to ShareActivity::class.java
        )
        for ((id, screen) in screens) {
            val row = view.findViewById<DorvetiaTextView>(id)
            if (type == TYPE_CUSTOMER) row.setOnClickListener { startActivity(Intent(requireContext(), screen)) } else row.visibility = View.GONE
        }

        val myOrders = view.findViewById<DorvetiaTextView>(R.id.textViewProfileMyOrders)
        val country = view.findViewById<DorvetiaTextView>(R.id.textViewProfileCountry)
        val wallet = view.findViewById<DorvetiaTextView>(R.id.textViewProfileWallet)
        if (type == TYPE_CUSTOMER) {
            myOrders.setOnClickListener { startActivity(Intent(requireContext(), MyOrdersActivity::class.java)) }
            wallet.setOnClickListener { startActivity(Intent(requireContext(), WalletActivity::class.java)) }
            // Gift voucher and free wash are made visible for customers only; for drivers they
            // keep the visibility the layout gives them.
            view.findViewById<View>(R.id.textViewProfileGiftVoucher).apply { visibility = View.VISIBLE }.setOnClickListener { startActivity(Intent(requireContext(), GiftVoucherActivity::class.java)) }
            view.findViewById<View>(R.id.textViewProfileFreeWash).apply { visibility = View.VISIBLE }.setOnClickListener { startActivity(Intent(requireContext(), FreeWashActivity::class.java)) }
            // Shows the display name for AppConfig.countryCode().
            country.text = getString(R.string.profile_tab_country, DorvetiaUtils.countryDisplayName(AppConfig.countryCode()))
            country.setOnClickListener { openCountries() }
        } else {
            myOrders.visibility = View.GONE
            wallet.visibility = View.GONE
            country.visibility = View.GONE
        }

        val language = view.findViewById<DorvetiaTextView>(R.id.textViewProfileLanguage)
        // Named in the language it switches to.
        language.text = getString(if (AppConfig.getLanguage() == "en") R.string.profile_tab_arabic else R.string.profile_tab_english)
        // The cast throws ClassCastException if the host is not a BaseActivity; the same holds for
        // the country and logout rows.
        language.setOnClickListener { (requireActivity() as BaseActivity).toggleLanguageAndRestart() }

        view.findViewById<DorvetiaTextView>(R.id.textViewProfileLogout).setOnClickListener { logOut() }
    }

    /**
     * The countries the app serves are the config's "country" list. The country screen restarts
     * the app in the one picked.
     */
    private fun openCountries() {
        // Taken before the fetch so the callbacks use this activity rather than calling
        // requireActivity after the fragment may have left it.
        val activity = requireActivity() as BaseActivity
        activity.showProgressDialog()
        DorvetiaUtils.fetchConfig(object : ConfigFetchCallback {
            override fun onConfigLoaded(config: ParseConfig) {
                // Dismissed first, so a missing country list or a detached fragment still clears
                // the dialog.
                activity.dismissProgressDialog()
                val countries = config.getList<String>("country") ?: return
                // requireContext would throw once the fragment is detached, so a late config is
                // dropped.
                if (!isAdded) return
                val intent = Intent(requireContext(), ChangeCountryActivity::class.java)
                intent.putStringArrayListExtra("COUNTRIES", ArrayList(countries))
                startActivity(intent)
            }

            // A failed fetch only clears the dialog; no message is shown.
            override fun onConfigFailed() {
                activity.dismissProgressDialog()
            }
        })
    }

    // The language and country stay saved; the splash screen then offers to sign in again.
    private fun logOut() {
        val activity = requireActivity() as BaseActivity
        activity.showProgressDialog()
        // The callback ignores its exception, so the reset and the jump to the splash screen
        // happen even when the logout call fails.
        ParseUser.logOutInBackground { _ ->
            activity.dismissProgressDialog()
            AppUtils.restartApp()
            // Only these two AppConfig values are cleared here.
            AppConfig.companyId = null
            AppConfig.storeId = null
            val intent = Intent(activity, SplashActivity::class.java)
            // CLEAR_TASK with NEW_TASK removes every existing activity, leaving the splash screen
            // as the only one.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }
}
