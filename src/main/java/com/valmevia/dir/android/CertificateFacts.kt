package com.valmevia.dir.android

/** Shown facts about the imported certificate (never the key material). */
data class CertificateFacts(
    val holder: String,
    val issuer: String,
    val validFrom: String,
    val validTo: String,
)
