// Stand-in for com.google.android.libraries.places.api.model.Place (Google Places SDK; the served
// 6.x has no widget.Autocomplete or Place.Field.LAT_LNG, and the service needs a Places API key).
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place(val id: String?, val name: String?, val latLng: LatLng?) {

    enum class Field { ID, NAME, LAT_LNG }
}
