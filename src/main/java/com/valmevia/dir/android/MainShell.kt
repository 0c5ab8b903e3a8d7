/*
 * The invoicing shell: the top bar (the workspace and company row, or the open Več page's title
 * with a way back to the hub, and sign-out), the tabs as a bottom bar on compact windows or a rail
 * on wider ones, the new-invoice button on the Računi tab, and MainShellContent for the body. On
 * expanded windows an open Več page stands beside the hub.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The tab, the open Več page and the received focus use rememberSaveable, so they survive
 * recreation. tabState keeps saved state for each tab for MainShellContent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainShell(state: DirState, vm: DirViewModel) {
    val windowClass = LocalAppWindowClass.current
    val tab = rememberSaveable { mutableStateOf(Tab.Home) }
    val morePage = rememberSaveable { mutableStateOf<MorePage?>(null) }
    val receivedFocus = rememberSaveable { mutableStateOf<String?>(null) }
    val tabState = rememberSaveableStateHolder()
    val onNewInvoice = remember(vm) { MainShellNewInvoice(vm) }
    val context = LocalContext.current
    val screenshotScope = rememberCoroutineScope()
    // A page requested through state switches to the Več tab and opens that page, then
    // vm.pageOpened() is called. The effect is keyed on the requested page, so it runs again only
    // when a different value arrives.
    state.openPage?.let { requested ->
        LaunchedEffect(requested) { tab.value = Tab.More; morePage.value = requested; vm.pageOpened() }
    }
    // page is non-null only while the Več tab is selected. A morePage left over from an earlier
    // visit therefore does not change the title or show the side hub on other tabs.
    val page = morePage.value.takeIf { tab.value == Tab.More }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { if (page != null) Text(page.label) else WorkspaceRow(state, vm) },
                navigationIcon = { if (tab.value == Tab.More) MoreButton(windowClass, morePage) },
                actions = {
                    if (state.supportScreenshotsEnabled && state.session != null) {
                        // The click action is remembered per vm. The button is disabled while a
                        // screenshot is being sent.
                        IconButton(remember(vm) { ScreenshotAction(context, screenshotScope, morePage, tab, vm) }, enabled = !state.supportScreenshotSending) { SupportScreenshotIcon() }
                    }
                    if (state.session != null) IconButton(vm::logout) { Icon(Icons.AutoMirrored.Filled.Logout, "Odjava") }
                },
            )
        },
        bottomBar = { MainShellBottomBar(windowClass, tab, morePage) },
        floatingActionButton = {
            if (tab.value == Tab.Invoices && (
                    state.mode == OperatingMode.Standalone || "invoice.write" in state.session?.capabilities.orEmpty()
                    )
            ) ExtendedFloatingActionButton({ Text("Nov račun") }, { Icon(Icons.Default.Add, null) }, onNewInvoice)
        },
    ) { padding ->
        Row(Modifier.fillMaxSize().padding(padding)) {
            // The rail is used on every window class except Compact. Choosing any tab other than
            // Več clears morePage, so returning to Več shows the hub. Reselecting Več keeps the
            // open page.
            if (windowClass != AppWindowClass.Compact) NavigationRail(containerColor = MaterialTheme.colorScheme.primaryContainer) {
                Tab.entries.forEach { entryTab ->
                    NavigationRailItem(tab.value == entryTab, {
                        tab.value = entryTab
                        if (entryTab != Tab.More) morePage.value = null
                    }, { Icon(entryTab.icon(), null) }, label = { Text(entryTab.title()) })
                }
            }
            // On expanded windows with a page open, the hub stays visible at a fixed 360dp width.
            // Choosing from it clears receivedFocus before switching the page.
            if (windowClass == AppWindowClass.Expanded && page != null) {
                MoreHubScreen(state, { receivedFocus.value = null; morePage.value = it }, Modifier.width(360.dp).fillMaxHeight())
            }
            // The body takes the remaining width through weight, capped at 1440dp.
            MainShellContent(state, Modifier.weight(1f).fillMaxHeight().widthIn(max = 1440.dp), vm, tab, morePage, tabState, receivedFocus)
        }
    }
}

/** The icon of the button that leads from an open Več page back to the hub. */
@Composable
fun MoreIcon() {
    // The AutoMirrored icon flips in right-to-left layouts, so the arrow always points toward the
    // start.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Nazaj na Več")
}
