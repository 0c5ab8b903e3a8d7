/*
 * Wraps AccessControlScreenCardContent in a full-width ElevatedCard so it can be used as a lazy
 * list item, forwarding all six constructor values unchanged.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class AccessControlScreenCardItem(
    private val enabled: Boolean,
    private val vm: DirViewModel,
    private val kind: AccessPassKind,
    private val plateState: MutableState<String>,
    private val scanningState: MutableState<Boolean>,
    private val selectedState: MutableState<AccessPass>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
        ) { AccessControlScreenCardContent(enabled, vm, kind, plateState, scanningState, selectedState)(this) }
    }
}
