/*
 * Shows the fixed Slovenian line "Cenik je prazen." as one lazy grid item, padded 20 dp on every
 * side; the grid scope argument is never read.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object EmptyCatalogueText {
    @Composable operator fun invoke(scope: LazyGridItemScope) {
        Text("Cenik je prazen.", modifier = Modifier.padding(20.dp))
    }
}
