/*
 * Draws the guide invoice form as one full-width elevated card inside a lazy list item. All form
 * fields arrive as hoisted MutableState<String> holders and are passed on unchanged, so edits made
 * in the body stay with the caller and outlive this item. The precomputed total and the
 * createInvoice callback are also passed straight on, so any validation or submission happens in
 * GuideWorkspaceCardContent.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class GuideInvoiceCard(
    private val wide: Boolean,
    private val entitlement: WorkspaceEntitlement,
    private val total: Long,
    private val createInvoice: (String, String, Long) -> Unit,
    private val tour: androidx.compose.runtime.MutableState<String>,
    private val customer: androidx.compose.runtime.MutableState<String>,
    private val meetingPoint: androidx.compose.runtime.MutableState<String>,
    private val people: androidx.compose.runtime.MutableState<String>,
    private val hours: androidx.compose.runtime.MutableState<String>,
    private val hourlyRate: androidx.compose.runtime.MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The card fills the width of the list item, whatever the wide flag says; wide only
        // reaches the body.
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            with(GuideWorkspaceCardContent(
                wide = wide,
                entitlement = entitlement,
                total = total,
                createInvoice = createInvoice,
                tour = tour,
                customer = customer,
                meetingPoint = meetingPoint,
                people = people,
                hours = hours,
                hourlyRate = hourlyRate
            )) { Content() }
        }
    }
}
