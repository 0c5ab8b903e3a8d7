/*
 * Verifies the session, imports the captured photo file as an invoice scan, and hands that scan to
 * imported to update the screen states.
 */
package com.valmevia.dir.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun capturePhoto(
    context: Context,
    f: File,
    store: InvoiceScanStore,
    state: DirState,
    api: DirApi,
    s: Session,
    central: MutableState<Boolean>,
    selected: MutableState<String>,
    dataText: MutableState<String>,
    error: MutableState<String>,
    autoRead: MutableState<String>
) {
    try {
        verify(state, api, s, central)
        val scan = importScanImage(context, Uri.fromFile(f), store)
        imported(store, selected, dataText, error, autoRead, scan)
    } finally {
        // Runs whether verify, the import or imported throws, so deletion of the photo file is
        // attempted on every path.
        f.delete()
    }
}
