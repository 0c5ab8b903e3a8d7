/*
 * Shows the scan controls for one invoice inside a lazy list item: a toolbar, the selected invoice
 * image, progress and error text, and the buttons that start or recover a read. The caller owns
 * every MutableState passed in, so each click writes to shared screen state and the screen
 * recomposes. The only thing kept locally is the remembered bitmap. The read controls depend on
 * the "pending_relay" object in active. If it is present, the user gets a recovery button, and a
 * confirm button once relayRecovery equals "absent". Otherwise a plain read button appears while
 * data is null and nothing is busy.
 */
package com.valmevia.dir.android

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The function decides nothing from most of its parameters and only passes them on to requestRead,
 * recoverPendingRelay and run. Its own layout choices come from data, active, busy, error,
 * relayRecovery, metadataLocked, largeImage and the session capabilities.
 */
@Composable
fun LazyItemScope.InvoiceScanItem(
    largeImage: MutableState<Boolean>,
    data: JSONObject?,
    active: JSONObject,
    providerReady: Boolean,
    central: MutableState<Boolean>,
    store: InvoiceScanStore,
    mode: String,
    scope: CoroutineScope,
    state: DirState,
    api: DirApi,
    session: Session?,
    templateId: MutableState<String>,
    selected: MutableState<String>,
    dataText: MutableState<String>,
    busy: MutableState<Boolean>,
    metadataBusy: MutableState<Boolean>,
    settings: MutableState<Boolean>,
    error: MutableState<String>,
    relayRecovery: MutableState<String>,
    rows: MutableState<List<JSONObject>>,
    consentFor: MutableState<String>,
    metadataLocked: MutableState<Boolean>
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The clear button empties both the selection and the text. It is disabled while either
        // busy flag is set, so a running read or metadata job keeps its selection.
        TextButton(
            onClick = {
                selected.value = ""
                dataText.value = ""
            },
            enabled = !busy.value && !metadataBusy.value
        ) {
            Text("Počisti")
        }
        // The weighted spacer takes all the free width, which pushes the settings button to the
        // row's right edge.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = { settings.value = true }) {
            Text("⚙")
        }
    }
    // Keying remember on selected.value means the file is decoded again only when the selection
    // changes, not on every recomposition.
    val bitmap = remember(selected.value) {
        BitmapFactory.decodeFile(
            store.image(selected.value).path
        )
    }
    // BitmapFactory.decodeFile returns null for a missing or undecodable file, and in that case no
    // image is shown.
    bitmap?.let {
        Image(
            it.asImageBitmap(),
            "Slika računa za primerjavo – tapnite za povečavo",
            Modifier
                .fillMaxWidth()
                .heightIn(
                    max = if (largeImage.value) 640.dp else 220.dp
                )
                .clickable {
                    // Each tap flips the height cap between 220.dp and 640.dp. ContentScale.Fit
                    // keeps the whole invoice visible at either size.
                    largeImage.value = !largeImage.value
                },
            contentScale = ContentScale.Fit
        )
    }
    if (busy.value) {
        LinearProgressIndicator(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
        )
        // The timing hint appears only when no data exists yet, so a busy state that already has
        // data shows just the progress bar.
        if (data == null) {
            Text(
                "AI bere račun … običajno 20–60 sekund.",
                Modifier.padding(top = 4.dp)
            )
        }
    }
    if (error.value.isNotBlank()) {
        Text(
            error.value,
            Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.error
        )
    }
    // A pending relay marks an earlier read whose outcome is still unconfirmed. Its presence
    // switches the item from the normal read button to the recovery controls.
    val pending = active.optJSONObject(
        "pending_relay"
    )
    if (pending != null) {
        Text(
            "Prejšnje branje še nima potrjenega izida.",
            Modifier.padding(top = 8.dp)
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = {
                    run(
                        scope,
                        busy,
                        error,
                        store,
                        rows
                    ) {
                        // The pending object and the selection, store and text states go to
                        // recoverPendingRelay inside run. relayRecovery is passed too, and it is
                        // what shows the confirm button below.
                        relayStatusEffect(
                            pending,
                            api,
                            session!!,
                            selected,
                            dataText,
                            error,
                            relayRecovery,
                            store
                        )
                    }
                },
                // Recovery needs the "received.read" capability of the current session
                enabled = !busy.value &&
                    (state.session?.capabilities ?: emptySet()).contains("received.read")
            ) {
                Text("Preberi prejeto")
            }
            // The confirm button shows only while relayRecovery equals "absent". It calls
            // requestRead with exactly the same arguments as the main read button, so it starts a
            // new read of the current selection.
            if (relayRecovery.value == "absent") {
                Button(
                    onClick = {
                        requestRead(
                            providerReady,
                            store,
                            mode,
                            settings,
                            central,
                            error,
                            api,
                            session,
                            state,
                            rows,
                            templateId,
                            relayRecovery,
                            selected,
                            dataText,
                            scope,
                            busy,
                            consentFor,
                            selected.value
                        )
                    },
                    enabled = !busy.value
                ) {
                    Text("Potrdi")
                }
            }
        }
    }
    // This check repeats the pending_relay lookup, so the main read button and the recovery
    // controls never appear together. Both its conditions, null data and not busy, must hold as
    // well.
    if (data == null &&
        !busy.value &&
        active.optJSONObject(
            "pending_relay"
        ) == null
    ) {
        // The main button hides itself while busy, so it does not check busy. Its enabled state
        // depends only on metadataLocked.
        val enabledMetadata = !metadataLocked.value
        Button(
            onClick = {
                requestRead(
                    providerReady,
                    store,
                    mode,
                    settings,
                    central,
                    error,
                    api,
                    session,
                    state,
                    rows,
                    templateId,
                    relayRecovery,
                    selected,
                    dataText,
                    scope,
                    busy,
                    consentFor,
                    selected.value
                )
            },
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .heightIn(
                    min = 56.dp
                ),
            enabled = enabledMetadata
        ) { Text("Preberi račun") }
    }
}
