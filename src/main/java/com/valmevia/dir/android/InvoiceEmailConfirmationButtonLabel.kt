/*
 * Labels the email send button, showing the repeat-send text whenever any previous value is
 * non-null.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.InvoiceEmailConfirmationButtonLabel(previous: String?) {
    Text(if (previous == null) "Pošlji" else "Pošlji ponovno")
}
