package com.valmevia.dir.android

/** A fiscal premise and device pair with its document count and
 *  whether it may be used for issuing. */
data class PremiseDevice(
    val premiseId: String, val deviceId: String,
    val documents: Int = 0, val issuable: Boolean = false,
) { val label get() = "$premiseId / $deviceId" }
