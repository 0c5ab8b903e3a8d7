/*
 * The Posodobitev page: the update card (UpdateCardContent) with the states it reads and writes,
 * and the pieces it calls: the check and download steps and their labels.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Creates the card's shared state once with remember: the updater, the checking flag, the offered
 * release, the status text, whether a check has run, and a verified APK waiting to be installed.
 * These values last only while the screen stays in composition, not across an activity recreation.
 */
@Composable
fun UpdateScreen(modifier: Modifier = Modifier) {
    // Coroutines launched from this scope are cancelled when UpdateScreen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val updater = remember { HostedAppUpdater() }
    val checking = remember { mutableStateOf(false) }
    val update = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val status = remember { mutableStateOf("Preverite, ali je na voljo novejša različica dIR.") }
    val checked = remember { mutableStateOf(false) }
    val pendingApk = remember { mutableStateOf<File?>(null) }
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp)) {
        item {
            ElevatedCard(Modifier.fillMaxWidth()) {
                // The same MutableState objects go to the card and, through it, to checkForUpdate
                // and downloadUpdate, so their writes recompose this card. The result is invoked
                // with the card's ColumnScope as its receiver.
                UpdateCardContent(scope, context, checking, update, status, updater, checked, pendingApk)(this)
            }
        }
    }
}

/** Asks the update server for a newer release; the outcome lands in the states. */
internal fun checkForUpdate(
    scope: CoroutineScope,
    checkingState: MutableState<Boolean>,
    updater: HostedAppUpdater,
    updateState: MutableState<AppUpdateInfo?>,
    statusState: MutableState<String>,
    checkedState: MutableState<Boolean>,
) {
    // Setting the flag and the status before launching makes the in-progress state visible at
    // once, before the server replies.
    checkingState.value = true
    statusState.value = "Preverjam posodobitve …"
    scope.launch {
        // A success with null means no newer release, and it clears updateState. A failure leaves
        // updateState unchanged and only rewrites the status; a null exception message shows as
        // empty text.
        updater.check(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
            .onSuccess { info ->
                updateState.value = info
                statusState.value = if (info == null) "Nameščena je najnovejša različica." else "Na voljo je dIR ${info.versionName}."
            }
            .onFailure { statusState.value = "Preverjanje posodobitev ni uspelo: ${it.message.orEmpty()}" }
        // Both flags are reset after either outcome, so a failed check also switches the button to
        // "check again".
        checkedState.value = true
        checkingState.value = false
    }
}

/** Downloads and verifies the release; a verified APK waits in pendingApkState for the install. */
internal suspend fun downloadUpdate(
    updater: HostedAppUpdater,
    context: Context,
    update: AppUpdateInfo,
    pendingApkState: MutableState<File?>,
    statusState: MutableState<String>,
    checkingState: MutableState<Boolean>,
) {
    // This function never sets checkingState to true; it only sets it back to false at the end.
    updater.downloadAndVerify(context, update)
        .onSuccess {
            // Only a verified download is stored here; a failure leaves any earlier pendingApk in
            // place.
            pendingApkState.value = it
            statusState.value = "Paket dIR ${update.versionName} je preverjen. Pritisnite Nadaljuj namestitev."
        }
        .onFailure { statusState.value = "Posodobitve ni mogoče namestiti: ${it.message.orEmpty()}" }
    checkingState.value = false
}

@Composable
internal fun CheckButtonLabel(checked: MutableState<Boolean>) {
    // Before the first finished check this reads "check for updates", and afterwards "check
    // again".
    Text(if (checked.value) "Preveri znova" else "Preveri posodobitve")
}

@Composable
internal fun InstallButtonLabel(pendingApk: MutableState<File?>, update: MutableState<AppUpdateInfo?>) {
    // Once an APK is waiting, the label switches to continuing the install; otherwise it names the
    // offered version, which is empty when no update is known.
    Text(if (pendingApk.value != null) "Nadaljuj namestitev" else "Prenesi in preveri dIR ${update.value?.versionName.orEmpty()}")
}

@Composable
internal fun SiteLinkContent() {
    Text("Odpri stran za prenos")
}

@Composable
internal fun UpdateCardInfoContent(info: AppUpdateInfo) {
    Column(Modifier.padding(12.dp)) {
        // The version name, version code and SHA-256 of the offered package are shown so the user
        // can see exactly which package will be downloaded.
        Text("Nova različica: dIR ${info.versionName} · koda ${info.versionCode}", style = MaterialTheme.typography.titleSmall)
        Text("SHA-256: ${info.sha256}", style = MaterialTheme.typography.bodySmall)
    }
}
