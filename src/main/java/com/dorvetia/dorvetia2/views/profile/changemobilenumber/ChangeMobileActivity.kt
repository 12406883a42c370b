/*
 * Lets the signed-in Parse user edit their phone number as a dial code plus a local number, both
 * prefilled from the user's "phonecode" and "phonelocal" fields. Tapping the code field opens a
 * country picker that writes the chosen dial code without its plus sign. A valid submit writes
 * "phone", "phonecode" and "phonelocal", clears "phoneVerified" if the full number changed, and
 * saves in the background. It then returns CODE and PHONE extras with RESULT_OK and finishes.
 * onActivityResult forwards CODE and PHONE the same way when a result comes back for the phone
 * hint request code.
 */
package com.dorvetia.dorvetia2.views.profile.changemobilenumber

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import com.dorvetia.dorvetia2.R
import com.dorvetia.dorvetia2.base.BaseActivity
import com.dorvetia.dorvetia2.utils.AppConfig
import com.dorvetia.dorvetia2.utils.DorvetiaUtils
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaButton
import com.dorvetia.dorvetia2.utils.customviews.DorvetiaEditText
import com.mukesh.countrypicker.CountryPicker
import com.mukesh.countrypicker.Country
import com.mukesh.countrypicker.listeners.OnCountryPickerListener
import com.parse.ParseUser

class ChangeMobileActivity : BaseActivity() {
    /**
     * Elapsed-realtime value of the last submit tap, used for the one-second debounce; starting at
     * 0 lets the first tap through.
     */
    private var lastClickTime = 0L
    /**
     * For the phone hint request code with RESULT_OK, copies CODE and PHONE (null when data is
     * null) into a new result and finishes, so this screen's caller receives them; any other
     * result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppConfig.phoneHintRequestCode() && resultCode == RESULT_OK) {
            val resultIntent = Intent()
            resultIntent.putExtra("CODE", data?.getStringExtra("CODE"))
            resultIntent.putExtra("PHONE", data?.getStringExtra("PHONE"))
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_mobile)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        // The toolbar was set as the action bar just above, so the non-null assertion holds; the
        // up arrow then reaches onOptionsItemSelected as android.R.id.home.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setupViews()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up arrow acts as back, so the screen closes without setting a result here.
        if(item!=null && item.itemId == android.R.id.home){
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupViews(){
        // Needs a signed-in user, since getCurrentUser() is dereferenced directly; each field is
        // filled only when that value is stored.
        if (ParseUser.getCurrentUser().getString("phonecode") != null) {
            findViewById<DorvetiaEditText>(R.id.editTextCode).setText(ParseUser.getCurrentUser().getString("phonecode"))
        }
        if (ParseUser.getCurrentUser().getString("phonelocal") != null) {
            findViewById<DorvetiaEditText>(R.id.editTextMobile).setText(ParseUser.getCurrentUser().getString("phonelocal"))
        }

        val builder = CountryPicker.Builder()
        builder.with(this@ChangeMobileActivity)
        builder.listener(object : OnCountryPickerListener {
            override fun onSelectCountry(country: Country?) {
                // Strips the plus so the field holds digits only, e.g. "+44" becomes "44".
                findViewById<DorvetiaEditText>(R.id.editTextCode).setText(country!!.dialCode.replace("+", ""))
            }
        })

        val picker = builder.build()

        findViewById<DorvetiaEditText>(R.id.editTextCode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                picker.showDialog(this@ChangeMobileActivity)
            }

        })

        findViewById<DorvetiaButton>(R.id.buttonSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Ignores repeated taps within one second
                if (findViewById<DorvetiaEditText>(R.id.editTextCode).text.toString().length > 0 &&
                    findViewById<DorvetiaEditText>(R.id.editTextMobile).text.toString().length > 0 &&
                    SystemClock.elapsedRealtime() - lastClickTime >= 1000
                ) {
                    // A code of 965 also requires a local number of exactly 8 characters; the
                    // early return skips the lastClickTime update, so the next tap is not
                    // debounced.
                    if(findViewById<DorvetiaEditText>(R.id.editTextCode).text.toString() == "965")
                    {
                        if(findViewById<DorvetiaEditText>(R.id.editTextMobile).text.toString().length != 8)
                        {
                            val message = getString(R.string.mobile_number_should_be_8_digits)
                            DorvetiaUtils.showToast(message,this@ChangeMobileActivity)
                            return
                        }
                    }
                    val currentUser = ParseUser.getCurrentUser()
                    // Read before the puts below overwrite it, so the comparison that decides
                    // phoneVerified sees the previous number.
                    val oldPhone = currentUser.getString("phone")
                    // The code and local number are joined before any plus is removed, e.g. code
                    // 965 and local 12345678 pass "96512345678" to normalizeDigits.
                    currentUser.put("phone", DorvetiaUtils.normalizeDigits((findViewById<DorvetiaEditText>(R.id.editTextCode).text.toString() + findViewById<DorvetiaEditText>(R.id.editTextMobile).text).replace("+", "")))
                    currentUser.put("phonecode", DorvetiaUtils.normalizeDigits(findViewById<DorvetiaEditText>(R.id.editTextCode).text.toString().replace("+", "")))
                    currentUser.put("phonelocal", DorvetiaUtils.normalizeDigits(findViewById<DorvetiaEditText>(R.id.editTextMobile).text.toString()))
                    // A changed number is not verified.
                    if (currentUser.getString("phone") != oldPhone) currentUser.put("phoneVerified", false)
                    // The save is not awaited; the activity finishes right after.
                    currentUser.saveInBackground()

                    val resultIntent = Intent()
                    resultIntent.putExtra("CODE", DorvetiaUtils.normalizeDigits(findViewById<DorvetiaEditText>(R.id.editTextCode).text.toString()))
                    resultIntent.putExtra(
                        "PHONE",
                        DorvetiaUtils.normalizeDigits(findViewById<DorvetiaEditText>(R.id.editTextMobile).text.toString())
                    )
                    setResult(RESULT_OK, resultIntent)
                    finish()
                }
                // Runs after every tap that does not return early, including taps rejected for
                // empty fields or by the debounce, so each of those restarts the one-second
                // window.
                lastClickTime = SystemClock.elapsedRealtime()
            }

        })
    }
}
