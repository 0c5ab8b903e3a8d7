/*
 * Immutable output preferences with defaults: A4 paper, receipt thermal layout, one copy,
 * auto-open on and auto-print off.
 */
package com.valmevia.dir.android

data class OutputSettings(
    val paper: String = "A4",
    val thermalLayout: String = "receipt",
    val copies: Int = 1,
    val autoOpenAfterIssue: Boolean = true,
    val printerAddress: String = "",
    val printerName: String = "",
    val autoPrintAfterIssue: Boolean = false,
)
