/*
 * Renders one stocktake line as a column with its label and editable counted-quantity and
 * unit-price fields. When the draft equals the saved copy, it also shows before/after quantity and
 * value figures. Edits and the line action go through helper callbacks that receive the draft
 * state and line index.
 */
package com.valmevia.dir.android

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

/**
 * Both fields are disabled while busy, once posted, or when not writable. The figures show only
 * when current equals saved, so they match the saved state. An unparsable before quantity counts
 * as zero, so before "x" and counted "5" gives 5. An unparsable counted quantity shows an empty
 * difference.
 */
@Composable fun StocktakeLineContent(line: StocktakeLine, writable: Boolean, current: Stocktake, draft: MutableState<Stocktake?>, index: Int, view: View, busy: MutableState<Boolean>, saved: MutableState<Stocktake?>) = Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Text(line.itemLabel.ifBlank { "Artikel #${line.itemId}" }); OutlinedTextField(line.countedQty, countedQtyChange(current, index, line, draft), Modifier.fillMaxWidth(), enabled = writable && !busy.value && !current.posted, label = { countedLabel(index, line) }); OutlinedTextField(line.unitCents.toString(), unitCentsChange(current, index, line, draft), Modifier.fillMaxWidth(), enabled = writable && !busy.value && !current.posted, label = { unitCentsLabel(index) }); if (current == saved.value) { Text("Pred štetjem ${line.beforeQty} → ${line.countedQty} ${line.unit}"); Text("Razlika količine: ${line.countedQty.toBigDecimalOrNull()?.subtract(line.beforeQty.toBigDecimalOrNull() ?: BigDecimal.ZERO)?.toPlainString().orEmpty()}"); Text("Vrednost prej ${eur(line.beforeValueCents)} → ${eur(line.afterValueCents)} · razlika ${eur(line.afterValueCents - line.beforeValueCents)}") }; if (!current.posted && writable) TextButton(lineClick(current, view, index, line, draft), enabled = !busy.value) { actionLabel(index) } }
