/*
 * Lays out three buttons in a flow row for the selected invoice: read, export and remove. Read
 * passes almost every constructor dependency, plus the selected id, to
 * invoiceScanContentRequestRead. Export starts the file-save launcher with a name built from that
 * id. Remove only raises the remove flag and leaves the deletion to whatever observes it. All
 * three buttons need editable to be true, and read and export also depend on fields of the active
 * JSON object.
 */
package com.valmevia.dir.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Read, export and remove actions for the selected invoice.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
internal class InvoiceScanFlowRowActions(
    private val providerReady: Boolean,
    private val central: MutableState<Boolean>,
    private val store: InvoiceScanStore?,
    private val mode: String,
    private val scope: CoroutineScope,
    private val state: DirState,
    private val api: DirApi,
    private val session: Session?,
    private val templateId: MutableState<String>,
    private val selected: MutableState<String>,
    private val dataText: MutableState<String>,
    private val editable: Boolean,
    private val active: JSONObject,
    private val export: ManagedActivityResultLauncher<String, Uri?>,
    private val settings: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val rows: MutableState<List<JSONObject>>,
    private val relayRecovery: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val consentFor: MutableState<String>,
    private val remove: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(rowScope: FlowRowScope) {
        val read = {
            // The selected id is read when the button is clicked
            val requestId = selected.value
            invoiceScanContentRequestRead(providerReady, store, mode, settings, central, error, api, session, state, rows, templateId, relayRecovery, selected, dataText, scope, busy, consentFor, requestId)
        }
        // Read stays disabled while active carries a pending_relay object. optJSONObject returns
        // null when the key is missing or its value is not an object.
        OutlinedButton(
            onClick = read,
            enabled = editable && active.optJSONObject("pending_relay") == null,
            content = readButtonContent()
        )

        // Export is enabled only when editing is allowed and active holds a data object.
        OutlinedButton(
            enabled = editable && active.optJSONObject("data") != null,
            onClick = { launchExport(export, selected) },
            content = exportButtonContent()
        )

        // Nothing is deleted here. The handler only sets the remove flag, so the code observing
        // that flag must confirm or carry out the removal.
        TextButton(
            enabled = editable,
            onClick = { remove.value = true },
            content = removeButtonContent()
        )
    }
}

/**
 * The suggested file name uses the first eight characters of the selected id, and take(8) returns
 * the whole id when it is shorter. For example, id abc gives dIR-lokalni-racun-abc.json.
 */
private fun launchExport(export: ManagedActivityResultLauncher<String, Uri?>, selected: MutableState<String>) {
    export.launch("dIR-lokalni-racun-" + selected.value.take(8) + ".json")
}
