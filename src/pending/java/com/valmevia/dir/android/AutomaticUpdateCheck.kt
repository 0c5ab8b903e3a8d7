package com.valmevia.dir.android

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * An APK left over from an earlier run takes priority: while one is pending, this call never
 * checks for a newer release.
 */
private suspend fun runAutomaticUpdate(
    context: Context,
    updater: HostedAppUpdater,
    pendingAutomaticApk: MutableState<File?>,
    automaticUpdateRunning: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    automaticUpdateAttemptedCode: MutableIntState,
) {
    pendingAutomaticApk.value?.let { apk ->
        if (context.packageManager.canRequestPackageInstalls()) {
            automaticUpdateRunning.value = true
            if (updater.install(context, apk)) pendingAutomaticApk.value = null
            automaticUpdateRunning.value = false
        }
        // Returns even when the install permission is still missing, so the same APK is retried on
        // a later call.
        return
    }
    automaticUpdateRunning.value = true
    // Installed version name and code.
    val release = updater.check("0.4.2", 35).getOrElse {
        automaticUpdateRunning.value = false
        return
    }
    // A null release, or one whose code was already attempted, stops here, so each version is
    // downloaded at most once per attempted-code value.
    if (release == null || release.versionCode == automaticUpdateAttemptedCode.intValue) {
        automaticUpdateRunning.value = false
        return
    }
    // The code is recorded before downloading, so a failed download or verify is not repeated for
    // the same version.
    automaticUpdateAttemptedCode.intValue = release.versionCode
    snackbar.showSnackbar("Prenašam in preverjam dIR ${release.versionName} …")
    updater.downloadAndVerify(context, release).onSuccess { apk ->
        pendingAutomaticApk.value = apk
        if (updater.install(context, apk)) pendingAutomaticApk.value = null
        else snackbar.showSnackbar("Dovolite namestitev aplikacij iz dIR; nato se bo namestitev nadaljevala samodejno.")
    }.onFailure { snackbar.showSnackbar("Samodejna posodobitev ni uspela: ${it.message.orEmpty()}") }
    automaticUpdateRunning.value = false
}
