/*
 * Full-width scan button whose only effect is to set the shared scanning flag to true. The owner
 * of that MutableState must react to it and reset it, because this class never sets it back to
 * false.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class AccessControlScanButton(private val enabled: Boolean, private val scanning: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        // The fixed 56 dp height is independent of the label's size.
        Button(
            onClick = { scanning.value = true },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = enabled
        ) { scanButtonLabel() }
    }
}
