/*
 * Izvozi: the accounting exports the portal offers (state.exportFormats, listed by export-admin.php
 * at each refresh). The form item owns the period and filters; each format card downloads its file
 * for them and saves it through the system file picker or shares it.
 */
package com.valmevia.dir.android

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.launch

@Composable
fun ExportsScreen(state: DirState, vm: DirViewModel, modifier: Modifier) {
    if (state.mode == OperatingMode.Standalone || "export.read" !in state.session?.capabilities.orEmpty()) {
        Column(modifier.padding(20.dp)) {
            Text("Izvozi", style = MaterialTheme.typography.headlineSmall)
            Text("Izvozi zahtevajo povezavo s portalom in pravico za izvoze.")
        }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val from = rememberSaveable { mutableStateOf("") }
    val to = rememberSaveable { mutableStateOf("") }
    val serviceDates = rememberSaveable { mutableStateOf(false) }
    val reportSearch = rememberSaveable { mutableStateOf("") }
    val reportPremise = rememberSaveable { mutableStateOf("") }
    val reportType = rememberSaveable { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // The downloaded file waits here while the create-document picker is open.
    val pdfToSave = remember { mutableStateOf<File?>(null) }
    val savePdf = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { activity ->
        val file = pdfToSave.value
        pdfToSave.value = null
        val uri = if (activity.resultCode == Activity.RESULT_OK) activity.data?.data else null
        if (uri != null && file != null) scope.launch {
            error.value = runCatching { exportDocumentCopy(context, uri, ExportDocument(file, "", file.name)) }
                .exceptionOrNull()?.let { it.message ?: "Datoteke ni bilo mogoče shraniti." }
        }
    }
    val filters = ReportFilters(
        dateBasis = if (serviceDates.value) "service" else "issue",
        docType = reportType.value.ifBlank { ReportType.All.value },
        premise = reportPremise.value.trim(),
        search = reportSearch.value.trim(),
    )
    val formats = state.exportFormats
    val item = ExportFormatItem(formats, filters, state, vm, context, savePdf, from, to, pdfToSave)
    LazyVerticalGrid(
        GridCells.Adaptive(320.dp),
        modifier,
        contentPadding = PaddingValues(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            with(ExportsScreenGridItem(from, to, serviceDates, reportSearch, reportPremise, reportType)) { Content() }
        }
        error.value?.let { message ->
            item(span = { GridItemSpan(maxLineSpan) }) { Text(message, color = MaterialTheme.colorScheme.error) }
        }
        if (formats.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { Text("Portal ne ponuja izvozov.") }
        items(formats.size, key = { formats[it].key }) { index -> item(this, index) }
    }
}

/** The chip beside a format's name: the file type. */
@Composable
internal fun ExportChipLabel(format: ExportFormat) = Text(format.extension.uppercase())

@Composable
internal fun ExportButtonLabel(format: ExportFormat) =
    Text(if (format.ready) "Prenesi ${format.extension.uppercase()}" else "Ni na voljo")
