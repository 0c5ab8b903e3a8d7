/*
 * Sign-in for the portal modes: the data market, e-mail and password in a list, and the sign-in
 * and forgotten-password buttons on a raised bar at the bottom. Back (the arrow or the system
 * back) returns to the mode picker. The caller's busy flag disables the buttons and shows progress.
 */
package com.valmevia.dir.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    mode: OperatingMode,
    market: DirMarket,
    onMarket: (DirMarket) -> Unit,
    onLogin: (String, String) -> Unit,
    onResetPassword: (String) -> Unit,
    onBack: () -> Unit,
    busy: Boolean,
) {
    // The e-mail survives recreation; the password is kept only in memory.
    val email = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordVisible = rememberSaveable { mutableStateOf(false) }
    val passwordFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(mode.title) },
                navigationIcon = {
                    IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Nazaj na izbiro načina") }
                },
            )
        },
        bottomBar = { LoginSurfaceContent(busy, focusManager, onLogin, email, password, onResetPassword) },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text("Prijava v dIR", style = MaterialTheme.typography.headlineSmall)
                Text(mode.explanation, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            item { LoginMarketSelectorItem(market, onMarket)(this) }
            item { LoginEmailItem(email, passwordFocus)(this) }
            item { LoginPasswordItem(focusManager, busy, email, password, onLogin, passwordFocus, passwordVisible)(this) }
            if (busy) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        }
    }
}

/** The sign-in button's label; a small spinner stands beside it while a request runs. */
@Composable
fun LoginButtonLabel(busy: Boolean) {
    if (busy) CircularProgressIndicator(Modifier.padding(end = 10.dp).size(18.dp), strokeWidth = 2.dp)
    Text("Prijava")
}
