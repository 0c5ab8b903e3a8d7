/*
 * Defines three operating modes, each pairing a short display title with a longer explanation,
 * both given as fixed Slovenian text.
 */
package com.valmevia.dir.android

enum class OperatingMode(val title: String, val explanation: String) {
    Standalone("Samostojno", "Lokalni računi, stranke in cenik. Deluje brez portala in brez povezave."),
    Companion("Povezano z dIR 365", "Isti uporabnik, podjetja, nastavitve, računi, številčenje in FURS kot v portalu."),
    CashRegister("Dodatna blagajna", "Isto podjetje in centralni podatki, lastna oznaka naprave, števec in potrdilo."),
}
