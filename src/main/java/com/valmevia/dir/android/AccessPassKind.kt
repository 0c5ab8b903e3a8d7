/*
 * Enumerates the access pass kinds, each paired with a display label.
 */
package com.valmevia.dir.android

enum class AccessPassKind(val label: String) {
    Event("Dogodek"),
    Parking("Parkiranje")
}
