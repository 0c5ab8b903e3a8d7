package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the outlined button that checks the read result.
internal val CheckReadResultLabel: @Composable RowScope.() -> Unit = {
    Text("Preveri izid branja")
}
