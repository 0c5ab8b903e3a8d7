package com.valmevia.dir.android

import androidx.compose.ui.graphics.Color

/** Colours of the portal workspace screens. */
object PortalColors {
    val accent = Color(0xFF5B6CF0)
    val muted = Color(0xFF6B7280)
    val success = Color(0xFF2E9E5B)
    val faint = Color(0xFFD1D5DB)
}
