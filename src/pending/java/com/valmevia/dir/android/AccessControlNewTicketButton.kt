/*
 * When enabled, this text button calls newWorkspaceInvoice on the view model directly with fixed
 * arguments. It does not set a shared flag for the owner to handle, as the other buttons do.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class AccessControlNewTicketButton(private val vm: DirViewModel, private val enabled: Boolean) {
    @Composable
    fun LazyItemScope.Content() {
        TextButton(
            onClick = { vm.newWorkspaceInvoice("", "Vstopnica", 0L) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled
        ) { newTicketLabel() }
    }
}
