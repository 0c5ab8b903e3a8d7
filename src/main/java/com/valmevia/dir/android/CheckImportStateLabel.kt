package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the button that checks the import state.
internal val CheckImportStateLabel: @Composable RowScope.() -> Unit = {
    Text("Preveri stanje uvoza")
}
