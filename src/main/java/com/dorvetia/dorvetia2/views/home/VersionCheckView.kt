package com.dorvetia.dorvetia2.views.home

/**
 * Receives the app versions the server still accepts.
 */
interface VersionCheckView {

    // versionName strings; a running version missing from the list must be updated.
    fun onVersionsLoaded(versions: List<String>)
}
