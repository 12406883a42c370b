/*
 * Lets a user request a password reset email through Parse. onCreate inflates the layout, gives
 * the toolbar an up arrow and then wires the reset button. A tap checks the email locally and,
 * only when it is valid, sends the request in the background. A progress dialog stays up until the
 * Parse callback returns.
 */
package com.dorvetia.dorvetia2.views.profile.resetpassword

import android.os.Bundle
import android.view.MenuItem
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.parse.ParseUser

class ResetPasswordActivity : BaseActivity() {

    private fun setupResetButton() {
        if (ParseUser.getCurrentUser() != null) {
            // The field is prefilled only when someone is logged in; a signed-out user types the
            // address.
            findViewById<DorvetiaEditText>(R.id.editTextEmail).setText(ParseUser.getCurrentUser().email)
        }
        findViewById<DorvetiaButton>(R.id.buttonReset).setOnClickListener {
            if (!DorvetiaUtils.isValidEmail(findViewById<DorvetiaEditText>(R.id.editTextEmail).text.toString())) {
                DorvetiaUtils.showToast(getString(R.string.enter_a_valid_email), this)

            } else {
                showProgressDialog()
                // The field is read again at click time, so any edit made after prefilling is what
                // gets sent.
                ParseUser.requestPasswordResetInBackground(findViewById<DorvetiaEditText>(R.id.editTextEmail).text.toString()) { e ->
                    dismissProgressDialog()
                    if (e == null) {
                        DorvetiaUtils.showToast(getString(R.string.forgot_passwor_link_sent_to_email), this)
                    } else {
                        // On failure the Parse exception's own localized message is shown
                        // unchanged.
                        DorvetiaUtils.showToast(e.localizedMessage, this)
                    }
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setupResetButton()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
