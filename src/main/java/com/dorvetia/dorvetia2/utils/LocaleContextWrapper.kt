package com.dorvetia.dorvetia2.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

/**
 * A context whose resources use the app language (and its layout direction, right-to-left for
 * Arabic) whatever the device language is.
 */
class LocaleContextWrapper(base: Context) : ContextWrapper(base) {

    companion object {
        fun wrap(context: Context?, language: String): Context? {
            if (context == null) return null
            val locale = Locale(language)
            // The default locale also drives number and date formatting.
            Locale.setDefault(locale)
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            configuration.setLayoutDirection(locale)
            return LocaleContextWrapper(context.createConfigurationContext(configuration))
        }
    }
}
