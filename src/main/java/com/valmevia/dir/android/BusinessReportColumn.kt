/*
 * Describes one business report column by its key, label and type.
 */
package com.valmevia.dir.android

/**
 * All three fields are required, since none has a default.
 */
data class BusinessReportColumn(
    val key: String,
    val label: String,
    val type: String,
)
