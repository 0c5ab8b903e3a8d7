/*
 * Draws the entry-control panel as a single lazy-list item: a header, a busy indicator, error and
 * result lines, a refresh button, event and action selectors, a code field with scan and
 * manual-confirm buttons, and, when writable, a form for issuing a new pass. All data lives in
 * MutableState handles passed in by the caller, so every edit here triggers recomposition and is
 * visible to whoever owns those handles. Network work goes through request with a block from
 * portalEntryRequestBlock or portalEntryCreateBlock, while manual confirmation goes through scan.
 * The busy flag gates most buttons, so these controls cannot start a second action while one is
 * pending.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Each of these small composables draws one fixed Slovene caption for a button or a text-field
 * label used by the panel below.
 */
@Composable
private fun refreshEntryLabel() {
                Text("Osveži dogodke in vstopnice")
            }

@Composable
private fun passCodeLabel() {
                Text("Koda QR ali IN-TEST identifier")
            }

@Composable
private fun scanPassLabel() {
                    Text("Optično branje")
                }

@Composable
private fun confirmManuallyLabel() {
                    Text("Potrdi ročno")
                }

@Composable
private fun newPassNameLabel() {
                    Text("Ime nove vstopnice")
                }

@Composable
private fun passHolderLabel() {
                    Text("Imetnik")
                }

@Composable
private fun passPriceLabel() {
                    Text("Cena v EUR")
                }

@Composable
private fun validFromLabel() {
                    Text("Velja od (YYYY-MM-DD)")
                }

@Composable
private fun validUntilLabel() {
                    Text("Velja do (YYYY-MM-DD)")
                }

@Composable
private fun issuePassLabel() {
                    Text("Izdaj vstopnico v oblačno evidenco")
                }

/**
 * Holds no state of its own: every field is either a plain dependency or a caller-owned
 * MutableState. Writes made here therefore change the caller's values directly. The writable flag
 * gates both the control actions and the whole creation form.
 */
internal class PortalEntryItemContent(
    private val state: DirState,
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val selectedEvent: MutableState<String>,
    private val writable: Boolean,
    private val transition: MutableState<String>,
    private val code: MutableState<String>,
    private val label: MutableState<String>,
    private val holder: MutableState<String>,
    private val price: MutableState<String>,
    private val validFrom: MutableState<String>,
    private val validUntil: MutableState<String>,
    private val events: PortalEvents,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val result: MutableState<String>,
    private val passes: MutableState<List<JSONObject>>,
    private val eventRows: MutableState<List<JSONObject>>,
    private val readbackSeen: MutableLongState,
    private val generation: MutableIntState,
    private val link: MutableState<String>,
    private val scanner: MutableState<Boolean>
) {
    /**
     * Reads busy, error, result, selectedEvent, transition, code and the form fields during
     * composition, so a change to any of them redraws the panel.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
                    Text("dIR Vstop", style = MaterialTheme.typography.headlineSmall)
                    // The same busy flag also disables the refresh, selectors, scan and create
                    // buttons, so the bar and the disabled controls always appear together.
                    if (busy.value) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    // A null error hides the line, while any non-null string, even an empty one,
                    // still emits a Text.
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // Result is shown only when non-blank. Changing the event, action or code
                    // resets it to "", so an outcome from earlier inputs disappears.
                    if (result.value.isNotBlank()) {
                        Text(result.value, style = MaterialTheme.typography.titleMedium)
                    }
                    // Refresh hands the shared passes, eventRows and readbackSeen handles to
                    // portalEntryRequestBlock, and request runs that block with scope, busy and
                    // error.
                    OutlinedButton(
                        onClick = {

                            request(
                                state,
                                scope,
                                busy,
                                error,
                                portalEntryRequestBlock(api, state, passes, eventRows, readbackSeen),
                            )
                        },
                        enabled = !busy.value,
                    ) { refreshEntryLabel() }
                    // Options start with "" as an unselected placeholder and "0" for passes
                    // without an event, followed by one choice per loaded row. For example, a row
                    // with id 12 and name "Koncert" becomes ReportChoice("12", "Koncert"). Scan
                    // and create check isNotBlank, so "" keeps them disabled while "0" counts as a
                    // chosen event.
                    ReportSelect(
                        label = "Dogodek za izdajo in kontrolo",
                        value = selectedEvent.value,
                        choices = listOf(ReportChoice("", "Izberite dogodek"), ReportChoice("0", "Vstopnice brez dogodka")) +
                            eventRows.value.map { row -> ReportChoice(row.long("id").toString(), row.text("name")) },
                        enabled = !busy.value,
                        select = { selectedEvent.value = it; generation.intValue += 1; result.value = ""
                            link.value = "" },
                    )

                    // The stored values are the keys enter, temporary_exit, reenter and close, not
                    // the visible captions. The selector is editable only when writable and idle.
                    ReportSelect(
                        label = "Dejanje kontrole",
                        value = transition.value,
                        choices = listOf(ReportChoice("enter", "Prvi vstop"), ReportChoice("temporary_exit", "WC / odmor · začasni izhod"), ReportChoice("reenter", "Ponovni vstop"), ReportChoice("close", "Zaključi vstopnico")),
                        enabled = writable && !busy.value,
                        select = { transition.value = it; generation.intValue += 1; result.value = "" },
                    )
                    // This field depends only on writable, not busy, so typing is allowed during a
                    // request. Every keystroke bumps generation and clears result.
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = it; generation.intValue += 1; result.value = "" },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = writable,
                        label = { passCodeLabel() },
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // This button does not call scan; it only sets scanner to true and bumps
                        // generation. Unlike manual confirm, it needs a chosen event but no typed
                        // code.
                        Button(
                            onClick = { scanner.value = true; generation.intValue += 1 },
                            enabled = writable && !busy.value && selectedEvent.value.isNotBlank(),
                        ) { scanPassLabel() }
                        // Manual confirm passes the typed code.value as the final argument,
                        // alongside the code handle itself and all shared state. It is enabled
                        // only when writable, idle, and both the code and the event are non-blank.
                        OutlinedButton(
                            onClick = {

                                scan(
                                    writable, state, busy, selectedEvent, readbackSeen, generation, api, events,
                                    transition, result, code, passes, eventRows, scope, error, code.value,
                                )
                            },
                            enabled = writable && !busy.value && code.value.isNotBlank() && selectedEvent.value.isNotBlank(),
                        ) { confirmManuallyLabel() }
                    }
                    // When writable is false, the panel offers only refresh and event selection,
                    // because the action selector, code field and scan buttons are disabled too.
                    if (writable) {
                        HorizontalDivider()
                        Text("Nova vstopnica", style = MaterialTheme.typography.titleLarge)
                        // These fields bind straight to the caller's states with no validation.
                        // Price and validity dates stay raw strings, and the YYYY-MM-DD format
                        // appears only in the labels.
                        OutlinedTextField(label.value, { label.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { newPassNameLabel() })
                        OutlinedTextField(holder.value, { holder.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { passHolderLabel() })
                        OutlinedTextField(price.value, { price.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { passPriceLabel() })
                        OutlinedTextField(validFrom.value, { validFrom.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { validFromLabel() })
                        OutlinedTextField(validUntil.value, { validUntil.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { validUntilLabel() })
                        // Creation requires a non-blank label and a chosen event, while holder,
                        // price and dates may stay blank. portalEntryCreateBlock receives the
                        // MutableState handles themselves rather than copies of their current
                        // values.
                        Button(
                            onClick = {

                                request(
                                    state,
                                    scope,
                                    busy,
                                    error,
                                    portalEntryCreateBlock(
                                        state,
                                        api,
                                        events,
                                        readbackSeen,
                                        validFrom,
                                        validUntil,
                                        price,
                                        label,
                                        holder,
                                        selectedEvent,
                                        link,
                                        passes,
                                        eventRows,
                                    ),
                                )
                            },
                            enabled = !busy.value && label.value.isNotBlank() && selectedEvent.value.isNotBlank(),
                        ) { issuePassLabel() }
                    }
    }
}
