package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Allocations linked to an invoice are shown as a button; the rest show label and amount.
@Composable
internal fun LazyItemScope.BankAllocationItemContent(item:Any?,vm:DirViewModel,detailState:MutableState<BankDetail?>){val allocation=item as BankAllocation;if(allocation.invoiceId>0L)TextButton(onClick={bankAllocationClick(vm,allocation,detailState)}){BankAllocationButtonLabel(allocation)}else{Text("${allocation.label} · ${eur(allocation.cents)}")}}
