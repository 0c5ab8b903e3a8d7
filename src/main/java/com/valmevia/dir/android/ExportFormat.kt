/*
 * Describes one export option; group defaults to "Podatki" and ready defaults to true.
 */
package com.valmevia.dir.android

data class ExportFormat(
    val key: String,
    val label: String,
    val extension: String,
    val mimeType: String,
    val note: String,
    val group: String = "Podatki",
    val ready: Boolean = true
)
