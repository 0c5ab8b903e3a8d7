/*
 * Renders one card in a grid of export formats and starts that format's download when the user
 * asks for it. The caller builds an ExportFormatItem from the format list, the current filters and
 * screen state, the view model, and the shared date and pending-file states, then invokes it once
 * per grid index. Each card shows the format's label and note. It has two buttons that both call
 * DirViewModel.downloadExport with the current from/to text and the filters. One button hands the
 * produced document to a system save dialog through the savePdf launcher; the other passes it to
 * shareExport.
 */
package com.valmevia.dir.android

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Holds everything a card needs, so one instance can be reused for every index; fromState, toState
 * and pdfToSaveState are shared mutable state read or written at click time, not copied at
 * construction.
 */
internal class ExportFormatItem(
  private val formats: List<ExportFormat>,
  private val filters: ReportFilters,
  private val state: DirState,
  private val vm: DirViewModel,
  private val context: Context,
  private val savePdf: ManagedActivityResultLauncher<Intent, ActivityResult>,
  private val fromState: MutableState<String>,
  private val toState: MutableState<String>,
  private val pdfToSaveState: MutableState<File?>
) {
  /**
   * index must be valid for formats, otherwise the lookup throws IndexOutOfBoundsException.
   */
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
                    val format = formats[index]
                    ElevatedCard(Modifier.fillMaxWidth()) {
                      // A local copy so a CSV card can swap in empty filters without touching the
                      // shared filters that other cards use.
                      var reportFilters = filters
                      Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                      ) {
                        Row(
                          verticalAlignment = Alignment.CenterVertically,
                          horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                          Icon(
                                  Icons.Default.FileDownload,
                                  null,
                                  tint = MaterialTheme.colorScheme.primary
                          )
                          Text(
                            format.label,
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium
                          )
                          AssistChip(onClick = {}, label = { ExportChipLabel(format) })
                        }
                        // Inside the Column this weight with fill = false lets the note take up to
                        // the remaining height without being stretched to fill it.
                        Text(
                                format.note,
                                Modifier.weight(1f, fill = false),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Matching is by prefix only, so a key like "csv-x" counts as CSV while
                        // "xcsv-" does not.
                        val isCsv = format.key.startsWith("csv-")
                        // CSV exports ignore the report filters.
                        if (isCsv) reportFilters = ReportFilters()
                        if (isCsv)
                                Text(
                                  "Ta osnovni izvoz uporablja le obdobje izdaje; šifranti izvozijo vse zapise.",
                                  style = MaterialTheme.typography.bodySmall
                                )
                        // This note is shown only when the key is exactly "cebelca-vasco".
                        if (format.key == "cebelca-vasco")
                                Text(
                                  "Vasco XML vsebuje knjižbe računov, brez posameznih plačil. Pred knjiženjem naj računovodja preveri kontiranje in poskusni uvoz.",
                                  style = MaterialTheme.typography.bodySmall
                                )
                        // Both buttons share this flag, so neither can start a download while the
                        // state reports loading or while the format is not ready.
                        val enabled = format.ready && !state.loading
                        // The from and to values are read when the button is clicked, not when the
                        // card is composed, so edits made after composition are still used.
                        Button(
                          onClick = {
                            vm.downloadExport(
                              format,
                              fromState.value,
                              toState.value,
                              reportFilters
                            ) { document ->
                              pdfToSaveState.value = document.file
                              // ACTION_CREATE_DOCUMENT lets the user pick where to save; the
                              // document's MIME type and file name are passed as the type and
                              // suggested title.
                              val intent =
                                Intent(Intent.ACTION_CREATE_DOCUMENT)
                                  .addCategory(Intent.CATEGORY_OPENABLE)
                                  .setType(document.mimeType)
                                  .putExtra(Intent.EXTRA_TITLE, document.file.name)
                              savePdf.launch(intent)
                            }
                          },
                          Modifier.fillMaxWidth(),
                          enabled = enabled
                        ) { ExportButtonLabel(format) }
                        // Runs the same download as the save button with the same arguments, but
                        // passes the result to shareExport instead of opening a save dialog.
                        OutlinedButton(
                          onClick = {
                            vm.downloadExport(
                              format,
                              fromState.value,
                              toState.value,
                              reportFilters
                            ) { shareExport(context, it) }
                          },
                          Modifier.fillMaxWidth(),
                          enabled = enabled
                        ) {
                          Icon(
                            Icons.Default.Share,
                            null,
                            Modifier.size(18.dp)
                          )
                          Spacer(Modifier.width(6.dp))
                          Text("Deli dokument")
                        }
                      }
                    }
  }
}
