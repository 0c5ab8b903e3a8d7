/*
 * Emits one fixed "Shrani" text label into a row scope, which it never reads.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CatalogueSaveLabel {
    @Composable operator fun invoke(scope: RowScope) { Text("Shrani") }
}
