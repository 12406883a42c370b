// Stand-in for in.aabhasjindal.otptextview.OtpTextView (OtpView, JitPack only, not on Maven
// Central): a field for a numeric one-time code of a fixed length, its digits spaced apart.
// The length is the layout attribute app:otp_length (aapt then needs <attr name="otp_length"
// format="integer"/> declared in the app's resources) or android:maxLength; 4 when neither is given.
package `in`.aabhasjindal.otptextview

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout

open class OtpTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val length: Int = lengthFrom(attrs)

    private val input = EditText(context).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(length))
        gravity = Gravity.CENTER
        letterSpacing = 0.6f
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        hint = "•".repeat(length)
    }

    init {
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** The digits typed so far (fewer than the length while the user is still typing). */
    val otp: String?
        get() = input.text?.toString()

    /** Fills in a code, for example one read from the SMS; longer codes are cut to the length. */
    fun setOTP(otp: String) {
        input.setText(otp.take(length))
        input.setSelection(input.length())
    }

    private companion object {
        const val DEFAULT_LENGTH = 4

        /** otp_length, else maxLength, from the layout's attributes (matched by name). */
        fun lengthFrom(attrs: AttributeSet?): Int {
            if (attrs == null) return DEFAULT_LENGTH
            val byName = (0 until attrs.attributeCount).associateBy { attrs.getAttributeName(it) }
            val index = byName["otp_length"] ?: byName["maxLength"] ?: return DEFAULT_LENGTH
            return attrs.getAttributeIntValue(index, DEFAULT_LENGTH).takeIf { it > 0 } ?: DEFAULT_LENGTH
        }
    }
}
