// Stand-in for com.zendesk.service.ZendeskCallback (Zendesk SDK, not on Maven Central; support chat
// is Zendesk's outside service).
package com.zendesk.service

abstract class ZendeskCallback<T> {
    abstract fun onSuccess(result: T?)
    abstract fun onError(error: ErrorResponse)
}

interface ErrorResponse {
    fun getReason(): String
}
