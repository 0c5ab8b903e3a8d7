package com.valmevia.dir.android

/**
 * Declaration order is the order the tabs are listed in; the label is the visible text.
 */
private enum class Tab(val label: String) { Home("Pregled"), Invoices("Računi"), Partners("Stranke"), Catalogue("Cenik"), More("Več") }
