package com.dorvetia.dorvetia2.utils

import com.parse.ParseConfig

/**
 * Result of a ParseConfig fetch through DorvetiaUtils. Success calls onConfigLoaded and onSuccess;
 * failure calls onConfigFailed, onError, onConfigError and onFailure. Every member has an empty
 * default, so a screen overrides only the names it uses.
 */
interface ConfigCallback2 {
    fun onConfigLoaded(config: ParseConfig) {}
    fun onSuccess(config: ParseConfig) {}

    fun onConfigFailed() {}
    fun onError() {}
    fun onConfigError() {}
    fun onFailure() {}
}
