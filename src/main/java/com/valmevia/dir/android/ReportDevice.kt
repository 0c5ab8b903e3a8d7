/*
 * Pairs a premise string with a device string as a value type.
 */
package com.valmevia.dir.android

data class ReportDevice(val premise: String, val device: String)
