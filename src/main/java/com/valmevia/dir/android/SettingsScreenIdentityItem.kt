/*
 * Shows the device identity card in a settings list, drawn from the shared DirState and a fixed
 * true flag.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Settings list item showing the device identity card. */
internal class SettingsScreenIdentityItem(
    private val state: DirState,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        DeviceIdentityCard(state = state, true)
    }
}
