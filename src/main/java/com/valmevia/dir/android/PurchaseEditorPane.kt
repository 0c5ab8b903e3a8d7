/*
 * Connects the purchase editor UI to the shared workspace, the lookup text, the confirmation
 * dialog state and the source-detail state. Every server-backed action runs through
 * purchaseScreenRequest with the same workspace, dirState, scope, api and session. The PDF
 * callback writes the active purchase into a cache subfolder, then prints it when asked to, or
 * else shares it through a system chooser.
 */
package com.valmevia.dir.android

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.io.File

internal class PurchaseEditorPane(private val workspace: PurchaseWorkspace, private val sourceLookup: MutableState<String>, private val dirState: DirState, private val scope: CoroutineScope, private val api: DirApi, private val session: Session, private val context: Context, private val confirm: MutableState<Pair<String, () -> Unit>?>, private val sourceDetail: MutableState<JSONObject?>) {
    @Composable
    internal operator fun invoke(pane: Modifier) {
        PurchaseEditor(
            workspace,
            pane,
            sourceLookup.value,
            { sourceLookup.value = it },
            { block: suspend () -> Unit -> purchaseScreenRequest(workspace, dirState, scope, api, session, block) },
            { text, action -> confirm.value = text to action },
            {
                purchaseScreenRequest(workspace, dirState, scope, api, session) {
                    // requireNotNull throws if no editor is open, so this action assumes a
                    // purchase is being edited, and the source id comes from the editor's current
                    // field value.
                    val source = requireNotNull(workspace.editor).text("source_public_id")
                    val invoice = api.purchaseSource(session, source).getJSONObject("invoice")
                    sourceDetail.value = invoice
                }
            },
            { print ->
                purchaseScreenRequest(workspace, dirState, scope, api, session) {
                    val invoice = requireNotNull(workspace.active)
                    // mkdirs creates the folder on first use, and its result is ignored because an
                    // existing folder is fine.
                    val directory = File(context.cacheDir, "documents").apply { mkdirs() }
                    val file = purchasePdf(directory, invoice, session.org.name)
                    if (!print) {
                        // The authority is the package name plus ".fileprovider", and the
                        // read-permission flag lets the chosen app open the content URI.
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                        context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("application/pdf")
                                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                "Pošlji PUR-${invoice.long("id")}"
                            )
                        )
                    } else {
                        // Printing gets a minimal Invoice that carries only the number, so id 42
                        // yields "PUR-42".
                        printPdfDocument(context, Invoice(number = "PUR-${invoice.long("id")}"), file)
                    }
                }
            }
        )
    }
}
