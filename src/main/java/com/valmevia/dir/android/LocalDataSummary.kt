/*
 * Counts locally stored records and reports whether any of them are worth transferring.
 */
package com.valmevia.dir.android

data class LocalDataSummary(
    val partners: Int = 0,
    val catalogueItems: Int = 0,
    val drafts: Int = 0,
    val issued: Int = 0,
    val settingsConfigured: Boolean = false,
) {
    /**
     * Drafts and issued counts are ignored here, so drafts = 3 with everything else empty gives
     * false.
     */
    val hasTransferableData: Boolean
        get() = partners > 0 || catalogueItems > 0 || settingsConfigured
}
