/*
 * Lets a user request a password-reset email: the submit button shows a progress dialog and passes
 * the typed address to the presenter, which reports back through onResetLinkSent or showError.
 * Both callbacks dismiss the dialog. Success also shows a message and closes the screen, while an
 * error keeps it open for another try.
 */
package com.dorvetia.dorvetia2.views.forgotpassword

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText

class ForgotPasswordActivity : BaseActivity(),
        ForgotPasswordView {

    /**
     * Built with this activity as its view when the object is constructed, so it is ready before
     * any click.
     */
    val presenter = ForgotPasswordPresenter(this)
    override fun showError(msg: String) {
        dismissProgressDialog()
        DorvetiaUtils.showMessage(msg,this)
    }

    override fun onResetLinkSent() {
        dismissProgressDialog()
        DorvetiaUtils.showMessage(getString(R.string.forgot_passwor_link_sent_to_email),this)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setupSubmitButton()
    }

    private fun setupSubmitButton() {
        findViewById<DorvetiaButton>(R.id.buttonSubmit).setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                showProgressDialog()
                // The address is passed on exactly as typed, with no trimming or checking here.
                val email = findViewById<DorvetiaEditText>(R.id.editTextEmail).text.toString()
                presenter.sendResetLink(email)
            }
        })
    }

    /**
     * The home arrow acts like the back key, and the call still goes on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item)    }
}
