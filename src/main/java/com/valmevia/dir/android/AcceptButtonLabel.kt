/*
 * Picks the accept button text: sending a correction to dIR when an accepted record exists,
 * otherwise importing among received invoices.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable private fun RowScope.AcceptLabel(accepted: JSONObject?) = Text(if (accepted != null) "Pošlji popravek v dIR" else "Uvozi med prejete račune")
