/*
 * The app's root: shows DirAppContent for the view model's state, the view model's messages and
 * errors in a snackbar (each consumed once shown), and keeps the screen awake while the setting
 * asks for it.
 */
package com.valmevia.dir.android

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun DIRApp(vm: DirViewModel) {
    val state = vm.state
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // An error wins over a message. The snackbar runs in its own scope, so consuming the text
    // (which changes the keys) does not cancel it.
    LaunchedEffect(state.message, state.error) {
        val text = state.error ?: state.message ?: return@LaunchedEffect
        scope.launch { snackbar.showSnackbar(text) }
        vm.consumeMessage()
    }
    val activity = LocalContext.current as? Activity
    if (activity != null) DisposableEffect(activity, state.keepScreenAwake) {
        DeviceBehavior.setKeepScreenAwake(activity, state.keepScreenAwake)
        KeepScreenAwakeDisposer(activity)
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize()) {
            DirAppContent(state, vm)
            // Below the top bar, so that it covers neither the screens' bottom bars nor their buttons.
            SnackbarHost(snackbar, Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 64.dp))
        }
    }
}
