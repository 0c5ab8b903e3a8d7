/*
 * Runs an automatic app update from a composable: a lifecycle observer launches runAutomaticUpdate
 * on each ON_RESUME unless a run is already flagged. Three remembered states are shared across
 * runs: the downloaded APK awaiting install, the running flag and the last attempted versionCode.
 * They live as long as this composition does. Each run either retries a pending install, or
 * checks, downloads, verifies and installs a newer release. Progress and failures are reported
 * through the snackbar.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.launch

/**
 * The automatic update: runAutomaticUpdate each time the app comes to the front, so that an APK
 * waiting for the install permission continues once it is granted. Reports go to snackbar.
 */
@Composable
fun AutomaticUpdateCheck(snackbar: SnackbarHostState) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Coroutines launched from this scope are cancelled when the composable leaves composition.
    val scope = rememberCoroutineScope()
    val updater = remember { HostedAppUpdater() }
    val pendingApk = remember { mutableStateOf<File?>(null) }
    val running = remember { mutableStateOf(false) }
    // Zero until the first download attempt, then compared against each found release's
    // versionCode.
    val attemptedCode = remember { mutableIntStateOf(0) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && !running.value) scope.launch {
                runAutomaticUpdate(context, updater, pendingApk, running, snackbar, attemptedCode)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the DisposableEffect result, which Compose runs when lifecycleOwner changes
        // or this composable leaves composition.
        LifecycleObserverDisposer(lifecycleOwner, observer)
    }
}

private suspend fun runAutomaticUpdate(
    context: Context,
    updater: HostedAppUpdater,
    pendingAutomaticApk: MutableState<File?>,
    automaticUpdateRunning: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    automaticUpdateAttemptedCode: MutableIntState,
) {
    // A pending APK short-circuits the run. Install is retried only once installs are allowed, and
    // no new release is checked until the pending file is cleared.
    pendingAutomaticApk.value?.let { apk ->
        if (context.packageManager.canRequestPackageInstalls()) {
            automaticUpdateRunning.value = true
            if (updater.install(context, apk)) pendingAutomaticApk.value = null
            automaticUpdateRunning.value = false
        }
        return
    }
    automaticUpdateRunning.value = true
    // Installed version name and code.
    val release = updater.check(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE).getOrElse {
        automaticUpdateRunning.value = false
        return
    }
    // Example: if release 42 was already attempted, each later resume that finds 42 again stops
    // here; only a different versionCode triggers a new download.
    if (release == null || release.versionCode == automaticUpdateAttemptedCode.intValue) {
        automaticUpdateRunning.value = false
        return
    }
    // Recorded before downloading, so a failed download or verification is not repeated for the
    // same version.
    automaticUpdateAttemptedCode.intValue = release.versionCode
    snackbar.showSnackbar("Prenašam in preverjam dIR ${release.versionName} …")
    updater.downloadAndVerify(context, release).onSuccess { apk ->
        pendingAutomaticApk.value = apk
        // When install returns false, the file stays pending for the first branch on the next
        // resume.
        if (updater.install(context, apk)) pendingAutomaticApk.value = null
        else snackbar.showSnackbar("Dovolite namestitev aplikacij iz dIR; nato se bo namestitev nadaljevala samodejno.")
    }.onFailure { snackbar.showSnackbar("Samodejna posodobitev ni uspela: ${it.message.orEmpty()}") }
    automaticUpdateRunning.value = false
}
