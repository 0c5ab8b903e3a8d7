/*
 * Shows the selected bank entry's category as a button that opens a category dropdown. The open
 * flag is remembered across recompositions and cleared either by dismissal or by the close
 * callback handed to the menu content. A small-print note follows the picker.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// Category picker for the selected bank entry; the Box anchors the dropdown to its button.
@Composable
internal fun LazyItemScope.BankDetailItemContent(writable: Boolean,categories:Map<String, String>,selected:BankDetail,vm:DirViewModel,detailState:MutableState<BankDetail?>){var open by remember{mutableStateOf(false)}

// The button is disabled when writable is false, so the menu cannot be opened then.
Box{OutlinedButton(onClick={open=true},enabled=writable){BankDetailButtonContent(categories,selected)}
// The close lambda lets the menu content shut the menu itself; vm and detailState are forwarded
// unchanged.
DropdownMenu(expanded=open,onDismissRequest={open=false}){BankDetailMenuContent(categories,vm,selected,detailState,{open=false})}}
// The note sits outside the Box and does not depend on writable, so it is shown whether or not
// editing is allowed.
Text(
text = "Skupina in priloge so za pregled; ne knji\u017eijo stro\u0161ka ali prevzema zaloge.",
style = MaterialTheme.typography.bodySmall,
)}
