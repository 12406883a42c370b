package com.dorvetia.dorvetia2.utils.customviews

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The app's text view. setFont switches to a font shipped in the assets, named by its path (the
 * font_* string resources).
 */
class DorvetiaTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    fun setFont(fontPath: String) {
        typeface = Typeface.createFromAsset(context.assets, fontPath)
    }
}
