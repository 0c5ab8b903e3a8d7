package com.valmevia.dir.android

/**
 * The dIR editions. key is the plan key that names the edition (with or without "dir_"), level
 * the plan level (1-3) it carries: stock needs level 2, production level 3.
 */
enum class DirEdition(val key: String, val level: Int, val title: String, val promise: String) {
    Me("me", 1, "dIR Me", "Računi, stranke in cenik za samostojno dejavnost."),
    Lite("lite", 1, "dIR Lite", "Računi, stranke in cenik za podjetje."),
    ThreeSixtyFive("365", 2, "dIR 365", "Vse iz Lite ter prejeti dokumenti, banka in zaloga."),
    Corp("corp", 3, "dIR Corp", "Vse iz 365 ter proizvodnja."),
}
