/*
 * Shows the current company's contact person and a masked IBAN, and offers a contact dialog from
 * the toolbar menu. onCreate reads the company record from AppConfig.currentCompany(), fetching it
 * if needed, and fills each view only when its field is set. The contact action shows a progress
 * dialog and loads ParseConfig in the background. When the load succeeds, it opens ContactDialogs
 * with the call-center email and phone.
 */
package com.dorvetia.dorvetia2.business.views.bankaccount

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.dialogs.contact.ContactDialogs
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.parse.ConfigCallback
import com.parse.ParseConfig
import com.parse.ParseObject
import kotlinx.android.synthetic.main.activity_business_bank_account.*

class BusinessBankAccountActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_bank_account)

        setSupportActionBar(toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // If currentCompany() is null or contactPerson is empty, the safe-call chain makes the
        // check skip the view, so its layout text stays.
        if (!AppConfig.currentCompany()?.fetchIfNeeded<ParseObject>()?.getString("contactPerson").isNullOrEmpty()) {
            textViewName.text = AppConfig.currentCompany()?.fetchIfNeeded<ParseObject>()?.getString("contactPerson")
        }

        if (!AppConfig.currentCompany()?.fetchIfNeeded<ParseObject>()?.getString("iban").isNullOrEmpty()) {
            // The !! holds because the check above ruled out null. The text turns green only when
            // an IBAN is set.
            textViewIban.text = maskIban(AppConfig.currentCompany()?.fetchIfNeeded<ParseObject>()?.getString("iban")!!)
            textViewIban.setTextColor(ContextCompat.getColor(this, R.color.green))
        }

    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_business_bank_account, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId) {

            android.R.id.home -> {
                onBackPressed()
            }

            R.id.action_contact -> {
                showContactDialog()
            }
        }

        // Both handled items still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    private fun showContactDialog() {
        showProgressDialog()
        ParseConfig.getInBackground(ConfigCallback { config, e ->

            dismissProgressDialog()

            if (e == null) {
                try {

                    // The phone key depends on the current country. A failure is told, and no
                    // dialog appears.
                    ContactDialogs.newInstance(config.getString("callCenterEmail"), config.getString("callCenter_" + AppConfig.countryCode())).show(supportFragmentManager, "contact")


                } catch (e: Exception) {
                    e.printStackTrace()
                    DorvetiaUtils.showMessage(e.localizedMessage, this)
                }
            } else {
                // The progress dialog was already dismissed above, so each path ends with it
                // closed.
                DorvetiaUtils.showMessage(e.localizedMessage, this)
            }
        })
    }


    // masks all letters and digits except the last quarter of the input
    fun maskIban(input: String): String {
        // For a 22-character IBAN, 22/4 = 5, so maskChars is 17. The first 17 letters and digits
        // become X, any spaces among them stay, and the last 5 show. A 3-character input gives 3/4
        // = 0, so all of it is masked, and an empty input returns empty.
        val maskChars = input.length - input.length / 4
        val maskedIban = input.substring(0, maskChars).replace(Regex("[A-Za-z0-9]"), "X")
        return maskedIban + input.substring(maskChars)
    }

}
