// Stand-in for com.google.android.libraries.places.widget.Autocomplete (Google Places SDK, see
// Place.kt). The intent opens the stand-in AutocompleteActivity, a plain picker that returns the
// place the user picks.
package com.google.android.libraries.places.widget

import android.content.Context
import android.content.Intent
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

object Autocomplete {

    internal const val EXTRA_ID = "places/id"
    internal const val EXTRA_NAME = "places/name"
    internal const val EXTRA_LAT = "places/lat"
    internal const val EXTRA_LNG = "places/lng"

    class IntentBuilder(private val mode: AutocompleteActivityMode, private val fields: List<Place.Field>) {
        private var country: String? = null

        fun setCountry(country: String?): IntentBuilder = apply { this.country = country }

        fun build(context: Context): Intent = Intent(context, AutocompleteActivity::class.java)
            .putExtra("places/mode", mode.name)
            .putExtra("places/fields", fields.map { it.name }.toTypedArray())
            .putExtra("places/country", country)
    }

    /** The place in a RESULT_OK intent of AutocompleteActivity. */
    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place {
        val latLng = if (intent.hasExtra(EXTRA_LAT) && intent.hasExtra(EXTRA_LNG))
            LatLng(intent.getDoubleExtra(EXTRA_LAT, 0.0), intent.getDoubleExtra(EXTRA_LNG, 0.0)) else null
        return Place(intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_NAME), latLng)
    }
}
