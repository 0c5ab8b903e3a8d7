/*
 * Renders the app-update card: the installed version and code, a progress bar while work runs,
 * details of an available update, and buttons to check, download or install, or open the website.
 * The class keeps no state of its own. It reads and writes the MutableState holders handed to it,
 * so each recomposition reflects whatever checkForUpdate, downloadUpdate and onUpdateClick last
 * stored. The expected sequence is a check that fills update, then a first press of the primary
 * button that downloads into pendingApk, then a later press that passes that file to
 * updater.install.
 */
package com.valmevia.dir.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateCardContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val checking: MutableState<Boolean>,
    private val update: MutableState<AppUpdateInfo?>,
    private val status: MutableState<String>,
    private val updater: HostedAppUpdater,
    private val checked: MutableState<Boolean>,
    private val pendingApk: MutableState<File?>,
) {
    @Composable
    @Suppress("FunctionName")
    operator fun invoke(elevatedCardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                // weight(1f) gives the text column all width left over after the badge, which
                // keeps the badge pinned to the right edge.
                Column(Modifier.weight(1f)) {
                    Text("dIR ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.titleLarge)
                    Text("Nameščena različica · koda ${BuildConfig.VERSION_CODE}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                DataLocationBadge("Telefon", true)
            }
            // checking is true during both a check and a download, so the indeterminate bar covers
            // both phases.
            if (checking.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // The details panel appears only while an update is known; a null update shows nothing
            // here.
            update.value?.let { info ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                ) {
                    UpdateCardInfoContent(info = info)
                }
            }
            Text(status.value, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Which button appears depends only on whether update is null: with no known update
            // the card offers a check, otherwise it offers the download or install action.
            if (update.value == null) {
                OutlinedButton(
                    enabled = !checking.value,
                    onClick = {
                        checkForUpdate(
                            scope = scope,
                            checkingState = checking,
                            updater = updater,
                            updateState = update,
                            statusState = status,
                            checkedState = checked,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    CheckButtonLabel(checked)
                }
            } else {
                Button(
                    enabled = !checking.value,
                    onClick = { onUpdateClick() },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The label receives both states so its text can tell whether the next press
                    // downloads or installs.
                    InstallButtonLabel(pendingApk, update)
                }
            }
            OutlinedButton(
                onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://dir.example/app/"))) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                SiteLinkContent()
            }
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Default.VerifiedUser, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
                Text(
                    "Samodejno preverjanje se izvede ob odprtju. Pred namestitvijo dIR preveri SHA-256, paket com.valmevia.dir.and in dolgoročni PZB podpis.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    /**
     * Runs in two phases on the same button: with no pendingApk it starts a download, and once a
     * file is stored it tries to install it.
     */
    private fun onUpdateClick() {
        // Returns without doing anything if update became null between composition and the click.
        val info = update.value ?: return
        val apk = pendingApk.value
        if (apk != null) {
            // A false result means Android showed the permission screen for installing unknown
            // apps instead of the installer, so the message asks the user to return and press the
            // button again.
            status.value = if (updater.install(context, apk)) {
                "Androidova namestitev je odprta. Potrdite Posodobi, da dokončate postopek."
            } else {
                "Android je odprl dovoljenje »Namesti neznane aplikacije«. Dovolite dIR, vrnite se sem in pritisnite Nadaljuj namestitev."
            }
        } else {
            // Setting checking and status before launching makes the button disable and the
            // progress bar appear at once, before the coroutine first runs.
            checking.value = true
            status.value = "Prenašam APK in preverjam kontrolno vsoto ter podpis …"
            scope.launch {
                // downloadUpdate receives the state holders themselves, so storing the file and
                // updating status and checking after the download is left to it.
                downloadUpdate(
                    updater = updater,
                    context = context,
                    update = info,
                    pendingApkState = pendingApk,
                    statusState = status,
                    checkingState = checking,
                )
            }
        }
    }
}
