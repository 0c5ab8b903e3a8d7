package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the button that repeats the reading.
internal val RepeatReadLabel: @Composable RowScope.() -> Unit = {
    Text("Ponovi branje")
}
