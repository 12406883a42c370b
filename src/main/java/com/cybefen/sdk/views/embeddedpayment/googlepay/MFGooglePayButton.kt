/*
 * Wraps a Google Pay PayButton in a FrameLayout and rebuilds the button whenever its click
 * handler, type, theme or corner radius changes. Each rebuild removes the old child and creates a
 * new PayButton. The new button is initialized with those settings and with allowed payment
 * methods taken from a GooglePayRequest, converted to JSON. Clicks on the inner button call
 * setUpOnClick with true. The wrapper starts hidden, and MFGooglePayHelper.setGooglePayButton
 * shows it and assigns setUpOnClick once Google Pay reports ready.
 */
package com.cybefen.sdk.views.embeddedpayment.googlepay

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.google.android.gms.wallet.button.ButtonOptions
import com.google.android.gms.wallet.button.PayButton
import com.cybefen.sdk.entity.googlepay.GooglePayRequest
import S3.GooglePayJsonConverter

class MFGooglePayButton(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Holds the current inner PayButton, which is replaced on every rebuild.
     */
    var button: PayButton? = null

    /**
     * Each of the four setters stores the value and then calls reDraw, so every assignment builds
     * and adds a fresh PayButton.
     */
    var setUpOnClick: ((Boolean) -> Unit)? = null
        set(value) {
            field = value
            reDraw()
        }

    /**
     * type and theme are passed unchanged to ButtonOptions as the button type and theme.
     */
    var type = 6
        set(value) {
            field = value
            reDraw()
        }

    var theme = 1
        set(value) {
            field = value
            reDraw()
        }

    var cornerRadius = 10
        set(value) {
            field = value
            reDraw()
        }


    init {
        // Builds the first button with the default type, theme and corner radius.
        reDraw()

        // To hide it until check the Google Play Service availability
        visibility = GONE
    }

    private fun initializeGooglePayButton(): PayButton {
        val newGooglePayButton = PayButton(context)

        val googlePayRequest = GooglePayRequest("", "", "", "", "")
        val payButtonOptions = ButtonOptions.newBuilder()
            .setAllowedPaymentMethods(
                GooglePayJsonConverter().toJson(googlePayRequest.allowedPaymentMethods)
            )
            .setButtonType(type)
            .setButtonTheme(theme)
            .setCornerRadius(cornerRadius)

        newGooglePayButton.initialize(payButtonOptions.build())

        newGooglePayButton.setOnClickListener {
            setUpOnClick?.invoke(true)
        }
        return newGooglePayButton
    }

    private fun reDraw() {
        // The old button is removed first so the frame never holds more than one PayButton.
        button?.let { removeView(it) }
        button = initializeGooglePayButton()
        addView(button)

        // One more layout after the rebuild's first layout pass; the listener then removes itself.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                requestLayout()
            }
        })
    }

    /**
     * Forces a measure and layout pass at the frame's current size and position, using EXACTLY
     * specs so the children fit that size.
     */
    private val mLayoutRunnable = Runnable {
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }

    override fun requestLayout() {
        super.requestLayout()
        // Every layout request also posts the forced pass, so it runs on a later turn of the main
        // loop, after the request itself.
        post(mLayoutRunnable)
    }
}
