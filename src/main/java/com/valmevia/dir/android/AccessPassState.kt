/*
 * Lists the lifecycle states of an access pass, each with a display label.
 */
package com.valmevia.dir.android

enum class AccessPassState(val label: String) {
    New("Ni uporabljena"),
    Inside("V objektu"),
    Break("Za\u010dasni izhod"),
    PaymentDue("\u010caka dopla\u010dilo"),
    Closed("Zaklju\u010dena")
}
