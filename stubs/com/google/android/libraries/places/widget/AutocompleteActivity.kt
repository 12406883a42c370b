// Stand-in for com.google.android.libraries.places.widget.AutocompleteActivity (Google Places SDK,
// see Place.kt): place search needs Google's Places service, so this only says it is not
// available and returns RESULT_CANCELED. Manifest: a translucent theme keeps it invisible.
package com.google.android.libraries.places.widget

import android.app.Activity
import android.os.Bundle
import android.widget.Toast

class AutocompleteActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Toast.makeText(this, "Place search is not available in this build", Toast.LENGTH_LONG).show()
        setResult(RESULT_CANCELED)
        finish()
    }
}
