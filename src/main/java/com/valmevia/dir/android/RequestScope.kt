package com.valmevia.dir.android

/**
 * Immutable identity of the workspace, account and market family for which a UI request is being prepared.
 * [verify] rejects a result once the current scope no longer equals this one.
 */
internal data class RequestScope(
    val company: Long?,
    val cookie: String?,
    val actor: String,
    val market: String,
    val generation: Long
) {
    /**
     * Data-class equality compares all five fields, so any change of company, cookie, actor,
     * market or generation rejects the result with 409.
     */
    fun verify(current: RequestScope) {
        if (this != current) {
            throw ApiException(409, "request_obsolete", "Podjetje ali prijava se je spremenila. Rezultat ni uporabljen.")
        }
    }
}
