/*
 * Renders one allocation row of a bank transaction in a lazy list, either as a clickable link or
 * as plain text.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class BankAllocationContent(
  private val items: List<BankAllocation>,
  private val detailState: MutableState<BankDetail?>,
  private val vm: DirViewModel,
  private val state: DirState,
  private val supplierInvoiceIdState: MutableState<String?>
) {
  @Composable fun LazyItemScope.Content(index: Int) { val allocation = items[index]
    // Order matters: a positive invoiceId wins first. A supplier invoice is linkable only when the
    // session grants "received.read", and a missing session counts as no capabilities. Anything
    // else falls back to its label and euro amount.
    if (allocation.invoiceId > 0) TextButton(onClick = BankAllocationClick(vm, allocation, detailState)) { BankAllocationLabel(allocation) }
    else if (allocation.targetType == "supplier_invoice" && (state.session?.capabilities ?: emptySet()).contains("received.read")) TextButton(onClick = BankSupplierInvoiceClick(allocation, detailState, supplierInvoiceIdState)) { BankSupplierInvoiceLabel(allocation) }
    else Text(allocation.label + " · " + eur(allocation.cents))
  }
}
