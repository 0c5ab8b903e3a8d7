package com.valmevia.dir.android

/** A document attached to a bank transaction; DirApi.bankEvidence downloads it by id. */
data class BankEvidence(
    val id: Long,
    val filename: String,
    val mime: String,
)
