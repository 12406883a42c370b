// Stand-in for com.google.android.libraries.places.widget.AutocompleteActivity (Google Places SDK,
// see Place.kt): a plain place picker. The user types a place name, looked up with the platform's
// Geocoder within the requested country, or "latitude, longitude"; the row picked is returned with
// RESULT_OK, and back returns RESULT_CANCELED. The manifest's translucent theme is covered by the
// screen's own background.
package com.google.android.libraries.places.widget

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.location.Geocoder
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place

class AutocompleteActivity : Activity() {

    private val places = ArrayList<Place>()
    private lateinit var rows: ArrayAdapter<String>

    /**
     * The places/mode extra is never read, so overlay and fullscreen modes look alike.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val query = EditText(this)
        query.hint = "Place, or latitude, longitude"
        query.isSingleLine = true
        query.imeOptions = EditorInfo.IME_ACTION_SEARCH
        // A search runs only when the keyboard's action key is pressed; the real widget suggests
        // places as the user types.
        query.setOnEditorActionListener { _, _, _ ->
            search(query.text.toString().trim())
            true
        }
        rows = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        val list = ListView(this)
        list.adapter = rows
        list.setOnItemClickListener { _, _, position, _ -> pick(places[position]) }
        val screen = LinearLayout(this)
        screen.orientation = LinearLayout.VERTICAL
        screen.setBackgroundColor(Color.WHITE)
        screen.addView(query)
        screen.addView(list)
        setContentView(screen)
    }

    private fun search(text: String) {
        val country = intent.getStringExtra("places/country")
        Thread {
            val found = ArrayList<Place>()
            val point = Regex("""(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)""").matchEntire(text)
            if (point != null) {
                found.add(Place(null, text, LatLng(point.groupValues[1].toDouble(), point.groupValues[2].toDouble())))
            } else if (text.isNotEmpty()) {
                try {
                    Geocoder(this).getFromLocationName(text, 5)?.forEach {
                        if (country == null || country.equals(it.countryCode, true)) {
                            found.add(Place(null, it.getAddressLine(0) ?: it.featureName ?: text, LatLng(it.latitude, it.longitude)))
                        }
                    }
                } catch (e: Exception) {
                    // No geocoder service: only coordinates can be picked.
                }
            }
            runOnUiThread {
                places.clear()
                places.addAll(found)
                rows.clear()
                rows.addAll(found.map { it.name })
            }
        }.start()
    }

    private fun pick(place: Place) {
        // The name and position are sent whatever fields were requested, and the ID never is; the
        // real picker returns just the requested fields.
        setResult(RESULT_OK, Intent()
            .putExtra(Autocomplete.EXTRA_NAME, place.name)
            .putExtra(Autocomplete.EXTRA_LAT, place.latLng!!.latitude)
            .putExtra(Autocomplete.EXTRA_LNG, place.latLng.longitude))
        finish()
    }
}
