package com.valmevia.dir.android

/** One entry of a ReportSelect dropdown: the value it selects and the label it shows. */
data class ReportChoice(val value: String, val label: String)
