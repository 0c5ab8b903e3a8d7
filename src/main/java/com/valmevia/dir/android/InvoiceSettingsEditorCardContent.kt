/*
 * Wraps the invoice settings editor in a full-width elevated card and passes every constructor
 * value unchanged to InvoiceSettingsEditorCardSections. The states for value, dueText, vatText and
 * rawDirty belong to the caller, so any writes the sections make are seen by the caller too. The
 * save callback takes the InvoiceSettings that the sections hand it.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.math.BigDecimal

/**
 * The issuer and invoice settings editor in a card. It edits recoveredSettings (the values of a
 * portal save whose outcome is still being checked) when there are any, else invoiceSettings, and
 * starts again from those whenever they change. badge names where the settings are kept
 * ("Telefon" or "Portal"); onSave gets the edited settings with the parsed due days and VAT.
 */
@Composable
internal fun InvoiceSettingsEditorCard(
    invoiceSettings: InvoiceSettings,
    title: String,
    description: String,
    badge: String,
    saveLabel: String,
    onSave: (InvoiceSettings) -> Unit,
    enabled: Boolean = true,
    recoveredSettings: InvoiceSettings? = null,
) {
    val source = recoveredSettings ?: invoiceSettings
    val value = remember(source) { mutableStateOf(source) }
    val dueText = remember(source) { mutableStateOf(source.invoiceDefaultDueDays.toString()) }
    val vatText = remember(source) {
        mutableStateOf(BigDecimal(source.invoiceDefaultVatBps).movePointLeft(2).stripTrailingZeros().toPlainString().replace('.', ','))
    }
    val rawDirty = remember(source) { mutableStateOf(false) }
    InvoiceSettingsEditorCardContent(
        description, value, badge, enabled, dueDays(dueText.value), vatBps(vatText.value), onSave, title, dueText, rawDirty,
        vatText, saveLabel,
    ).Content()
}

/** Whole days from 0 to 365, else null. */
internal fun dueDays(text: String): Int? = text.trim().toIntOrNull()?.takeIf { it in 0..365 }

/** A percentage from 0 to 100 with at most two decimals ("22", "9,5") in basis points, else null. */
internal fun vatBps(text: String): Int? = text.trim().replace(',', '.').toBigDecimalOrNull()
    ?.takeIf { it.scale() <= 2 && it.signum() >= 0 && it <= BigDecimal(100) }?.movePointRight(2)?.toInt()

/** The editor's sections, drawn by InvoiceSettingsEditorColumnContent. */
@Composable
private fun ColumnScope.InvoiceSettingsEditorCardSections(
    description: String,
    value: MutableState<InvoiceSettings>,
    location: String,
    enabled: Boolean,
    due: Int?,
    vat: Int?,
    save: (InvoiceSettings) -> Unit,
    title: String,
    dueText: MutableState<String>,
    rawDirty: MutableState<Boolean>,
    vatText: MutableState<String>,
    buttonLabel: String,
) = with(InvoiceSettingsEditorColumnContent(description, value, location, enabled, due, vat, save, title, dueText, rawDirty, vatText, buttonLabel)) {
    Content()
}

private class InvoiceSettingsEditorCardContent(
    private val description: String,
    private val value: MutableState<InvoiceSettings>,
    private val location: String,
    private val enabled: Boolean,
    private val due: Int?,
    private val vat: Int?,
    private val save: (InvoiceSettings) -> Unit,
    private val title: String,
    private val dueText: MutableState<String>,
    private val rawDirty: MutableState<Boolean>,
    private val vatText: MutableState<String>,
    private val buttonLabel: String,
) {
    @Composable
    fun Content() {
        // fillMaxWidth makes the card as wide as its parent, whatever content the sections draw.
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            // The sections run inside the card's content lambda, so the card's surface holds their
            // whole layout.
            InvoiceSettingsEditorCardSections(
                description = description,
                value = value,
                location = location,
                enabled = enabled,
                due = due,
                vat = vat,
                save = save,
                title = title,
                dueText = dueText,
                rawDirty = rawDirty,
                vatText = vatText,
                buttonLabel = buttonLabel,
            )
        }
    }
}
