/*
 * Renders one bank-evidence row of a lazy list as an outlined button that passes the evidence,
 * view model and context to bankEvidenceClick.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable

/**
 * The item at index is cast to BankEvidence, so index must be in range and that element must be a
 * BankEvidence, or the cast throws.
 */
@Composable
internal fun LazyItemScope.BankEvidenceItemContent(items:List<Any?>,index:Int,vm:DirViewModel,context:Context){var evidence=items[index]as BankEvidence;OutlinedButton(onClick={bankEvidenceClick(vm,evidence,context)}){BankEvidenceButtonLabel(evidence)}}
