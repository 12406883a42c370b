package com.dorvetia.dorvetia2.utils

import com.parse.ParseConfig

/**
 * Result of a ParseConfig fetch through DorvetiaUtils.fetchConfig: onConfigLoaded on success,
 * onConfigFailed on failure. Both have an empty default, so a screen overrides only what it uses.
 */
interface ConfigFetchCallback {
    fun onConfigLoaded(config: ParseConfig) {}

    fun onConfigFailed() {}
}
