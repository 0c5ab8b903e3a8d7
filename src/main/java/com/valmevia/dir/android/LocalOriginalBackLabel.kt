package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the text button that goes back.
internal val LocalOriginalBackLabel: @Composable RowScope.() -> Unit = {
    Text("Nazaj")
}
