/*
 * Shows a button that saves the manual edit of the selected draft, followed by a note that the
 * draft is only a local preview until the server confirms the import. The click goes through run
 * with busy, error and rows, which wraps reviseManualEffect; editable decides whether the button
 * can be pressed.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DraftItemContent(
  private val scope: CoroutineScope,
  private val dataText: MutableState<String>,
  private val selected: MutableState<String>,
  private val editable: Boolean,
  private val error: MutableState<String>,
  private val busy: MutableState<Boolean>,
  private val rows: MutableState<List<JSONObject>>,
  private val store: InvoiceScanStore,
) {
  @Composable
  internal fun LazyItemScope.Content() {
    // The click lambda is remembered on scope, store, dataText and selected, so recomposition
    // reuses it until one of those references changes.
    OutlinedButton(onClick = remember(scope, store, dataText, selected) { { run(scope, busy, error, store, rows) { reviseManualEffect(store, dataText, selected, error) } } }, Modifier.fillMaxWidth(), enabled = editable) { Text("Shrani ročno korekcijo") }
    // Shown whether or not the button is enabled.
    Text("To je lokalni pregledni osnutek, dokler strežnik ne potrdi uvoza. Ni preverjen ali pripravljen za plačilo.", style = MaterialTheme.typography.bodySmall)
  }
}
