// Stand-in for com.google.android.libraries.places.widget.model.AutocompleteActivityMode (Google
// Places SDK, see Place.kt).
package com.google.android.libraries.places.widget.model

enum class AutocompleteActivityMode { FULLSCREEN, OVERLAY }
