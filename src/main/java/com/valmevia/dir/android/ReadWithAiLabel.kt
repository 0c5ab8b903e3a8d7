package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the button that reads the invoice with AI.
internal val ReadWithAiLabel: @Composable RowScope.() -> Unit = {
    Text("Preberi ra\u010dun z AI")
}
