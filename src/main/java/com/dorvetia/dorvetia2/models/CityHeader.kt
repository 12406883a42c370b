package com.dorvetia.dorvetia2.models

import com.brandongogetap.stickyheaders.exposed.StickyHeader
import com.parse.ParseObject

/**
 * A section header in the area list: a city, or the local "SavedAddress" object whose title heads
 * the saved addresses.
 */
class CityHeader(val city: ParseObject) : StickyHeader
