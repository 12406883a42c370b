/*
 * Provides shared behavior for the app's activities: a context wrapped with the configured
 * language, a preferences helper, one non-cancelable progress dialog, keyboard hiding, and a
 * language toggle that restarts the app. The preferences object and the dialog are created only in
 * onCreate. Before that, getPreferences returns null and the show and dismiss calls do nothing.
 * onDestroy dismisses the dialog so it is not left open after the activity ends.
 */
package com.dorvetia.dorvetia2.base

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.AppPreferences
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.LocaleContextWrapper
import com.dorvetia.dorvetia2.views.splash.SplashActivity

open class BaseActivity: AppCompatActivity() {

    /**
     * Null until onCreate creates it, so showProgressDialog and dismissProgressDialog are silent
     * no-ops before then.
     */
    private var progressDialog: Dialog? = null
    @JvmField protected var preferences: AppPreferences? = null

    private fun createProgressDialog() {
        progressDialog = Dialog(this)
        progressDialog?.let {
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
            it.setContentView(R.layout.dialog_progress)
            // Back presses and outside touches cannot close it; only dismissProgressDialog or
            // onDestroy does.
            it.setCancelable(false)
            it.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    fun getPreferences(): AppPreferences? = preferences

    // Switches between English and Arabic and restarts the app from the splash screen
    fun toggleLanguageAndRestart() {
        // A missing key reads as "en", so the first toggle stores "ar". Any stored value other
        // than "en" switches to "en".
        if (preferences?.getString(AppConfig.PrefKeys.languageKey(), "en") == "en") {
            preferences?.putString(AppConfig.PrefKeys.languageKey(), "ar")
        } else {
            preferences?.putString(AppConfig.PrefKeys.languageKey(), "en")
        }
        DorvetiaUtils.clearCachedData()
        DorvetiaUtils.clearSessionData()
        val i = Intent(this, SplashActivity::class.java)
        // Clearing the task and starting a new one rebuilds every screen, so each goes through
        // attachBaseContext again with the new language.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(i)
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view: View? = currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(this)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun dismissProgressDialog(){
        // Any exception from dismissing is printed and swallowed instead of propagating to the
        // caller.
        try {
            progressDialog?.let {
                if (it.isShowing){
                    it.dismiss()
                }
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    fun showProgressDialog(){
        try {
            progressDialog?.let {
                if (!it.isShowing){
                    it.show()
                }
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // This runs before onCreate, while the preferences field is still null, so the language
        // comes from AppConfig instead.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, AppConfig.getLanguage()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = AppPreferences(this)
        createProgressDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        dismissProgressDialog()
    }
}
