/*
 * Immutable record pairing a thermal printer's display name with its address.
 */
package com.valmevia.dir.android

data class PairedThermalPrinter(val name: String, val address: String)
