/*
 * Stores the hand-edited JSON as a manual revision of the selected scan, then opens the result.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun reviseManualEffect(store: InvoiceScanStore, dataText: MutableState<String>, selected: MutableState<String>, error: MutableState<String>) {
  // Malformed text throws JSONException here, so no revision is stored.
  val edited = JSONObject(dataText.value)
  open(store, selected, dataText, error, store.revise(selected.value, edited, false, "Ročno popravljeno — čaka na pregled", "manual"))
}
