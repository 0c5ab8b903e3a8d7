/*
 * Wraps the hospitality order form in a full-width elevated card for use as a lazy list item. The
 * caller's text states pass unchanged to HospitalityCardColumnContent, which draws and edits them.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ElevatedCard
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * The MutableState fields belong to the caller, and edits inside the card write straight into
 * them, so the caller sees every change without callbacks.
 */
internal class HospitalityCardItem(
    private val restaurant: Boolean,
    private val customer: MutableState<String>,
    private val table: MutableState<String>,
    private val guests: MutableState<String>,
    private val paymentMethod: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ElevatedCard(Modifier.fillMaxWidth()) {
            // Runs the card content with the card's ColumnScope as receiver
            with(
                HospitalityCardColumnContent(
                    restaurant = restaurant,
                    customer = customer,
                    table = table,
                    guests = guests,
                    paymentMethod = paymentMethod,
                )
            ) {
                this@ElevatedCard()
            }
        }
    }
}
