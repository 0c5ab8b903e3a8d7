/*
 * Places a Bluetooth settings icon, a gap and a fixed Slovenian label side by side in the caller's
 * row.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SettingsBluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object PairPrinterLabel {
    @Composable operator fun invoke(scope: RowScope) {
        // A null content description marks the icon as decorative, so screen readers rely on the
        // text beside it.
        Icon(imageVector = Icons.Default.SettingsBluetooth, contentDescription = null)
        // The 6 dp gap keeps the label off the icon; it sets width only, so row height is
        // unchanged.
        Spacer(Modifier.width(6.dp))
        Text("Seznani nov tiskalnik")
    }
}
