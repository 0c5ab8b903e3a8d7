/*
 * Renders the device workspace UI: a workspace switcher, a shell that hosts the current page, the
 * page itself (DeviceWorkspacePage) and the Device page. The shell derives the entitlement from
 * the state and passes it down to the pages. It remembers the chosen page per workspace and keeps
 * each page's saveable state under that page's name.
 */
package com.valmevia.dir.android

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material.icons.filled.LocalTaxi
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Screenshot
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Tour
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the current workspace as a clickable row that opens a dropdown menu; the menu receives the
 * select callback, the selected workspace and the optional extra action.
 */
@Composable
fun WorkspaceSwitcher(
    selected: DeviceWorkspace,
    select: (DeviceWorkspace) -> Unit,
    modifier: Modifier = Modifier,
    appIcon: Boolean = false,
    extra: (() -> Unit)? = null,
    compact: Boolean = false,
    onRefresh: (() -> Unit)? = null,
) {
    // Plain remember rather than rememberSaveable, so the menu starts closed again after the
    // activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) { Box {
        // The whole row is one click target with a minimum height of 48dp; the semantics
        // description joins the workspace title with the action label so screen readers announce
        // both.
        Row(
            Modifier
                .semantics { contentDescription = "${selected.title} · Zamenjaj vmesnik" }
                .clickable { expanded = true }
                .heightIn(min = 48.dp)
                .then(if (compact) Modifier.widthIn(max = 180.dp) else Modifier)
                .padding(horizontal = 0.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With appIcon set, the app drawable replaces both the workspace icon and the title,
            // so only the dropdown arrow follows it; the shell always passes true here.
            if (appIcon) Image(
                painterResource(R.drawable.dir_app_icon), null, Modifier.size(34.dp),
            )
            else {
                Icon(
                    workspaceIcon(selected), null,
                    Modifier.size(19.dp), tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    selected.title, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Icon(Icons.Default.ArrowDropDown, "Zamenjaj vmesnik", Modifier.size(19.dp))
        }
        // Both outside dismissal and the menu's trailing callback clear expanded, so choosing an
        // entry closes the menu.
        DropdownMenu(expanded, { expanded = false }) {
            WorkspaceSwitcherMenu(extra, select, selected) { expanded = false }
        }
    }
        onRefresh?.let { IconButton(it) { Icon(Icons.Default.Refresh, "Osveži") } }
    }
}

/** One entry per workspace (the current one checked), then the extra action, if any. */
@Composable
private fun WorkspaceSwitcherMenu(
    extra: (() -> Unit)?,
    select: (DeviceWorkspace) -> Unit,
    selected: DeviceWorkspace,
    onClose: () -> Unit,
) {
    DeviceWorkspace.entries.forEach { workspace ->
        DropdownMenuItem(
            text = { Text(workspace.title) },
            onClick = { onClose(); select(workspace) },
            leadingIcon = { Icon(workspaceIcon(workspace), null) },
            trailingIcon = { if (workspace == selected) Icon(Icons.Default.Check, null) },
        )
    }
    if (extra != null) DropdownMenuItem(
        text = { Text("Posnetek zaslona za podporo") },
        onClick = { onClose(); extra() },
        leadingIcon = screenshotIcon,
    )
}

/**
 * Lays out the top bar with the switcher, a bottom bar or side rail chosen by window class, an
 * invoice button, and the current workspace page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceWorkspaceShell(state: DirState, vm: DirViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on state.workspace, so switching workspace resets the page to Operation, while within
    // one workspace the page survives activity recreation.
    val pageState = rememberSaveable(state.workspace) { mutableStateOf(WorkspacePage.Operation) }
    var page by pageState
    // The saveable state holder keeps each page's saved state under its page name, so leaving a
    // page and coming back restores what it saved.
    val pages = rememberSaveableStateHolder(); val windowClass = LocalAppWindowClass.current
    // Recomputed on every recomposition from the workspace, session, billing and installation id,
    // so pages always see the current entitlement.
    val entitlement = workspaceEntitlement(
        state.workspace,
        state.session,
        state.billing,
        state.installationId,
    )
    // True only in the Taxi workspace while the meter stage is Tracking or Stopping; while it
    // holds, the switcher's select callback does nothing, so the workspace cannot change mid-trip.
    val taxiState by TaxiMeterRuntime.state.collectAsState(); val taxiTripActive = state.workspace == DeviceWorkspace.Taxi && taxiState.stage in
        setOf(TaxiMeterStage.Tracking, TaxiMeterStage.Stopping)

    // The invoice button appears only on the Invoices page, and only in Standalone mode or when
    // the session capabilities include "invoice.write".
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    WorkspaceSwitcher(
                        selected = state.workspace,
                        select = { if (!taxiTripActive) vm.selectWorkspace(it) },
                        appIcon = true,
                        extra = { sendScreenshot(context, scope, state, vm, pageState) },
                    )
                },
                navigationIcon = { DeviceWorkspaceShellMenuContent(pageState)() },
                actions = { DeviceWorkspaceShellActionsContent(state, context, scope, pageState, vm)(this) },
            )
        },
        bottomBar = {
            if (page != WorkspacePage.Update && windowClass == AppWindowClass.Compact) NavigationBar(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
            ) { DeviceWorkspaceNavItems(page, state) { page = it } }
        },
        floatingActionButton = {
            if (page == WorkspacePage.Invoices && (
                    state.mode == OperatingMode.Standalone ||
                        "invoice.write" in state.session?.capabilities.orEmpty()
                    )
            ) ExtendedFloatingActionButton(
                { Text("Nov računski dokument") }, { Icon(Icons.Default.Add, null) },
                vm::newInvoice,
            )
        },
    ) { padding ->
        Row(
            Modifier.fillMaxSize().padding(padding),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
        ) {
            // The rail shows only on non-compact windows and the bottom bar only on compact ones,
            // so at most one navigation control appears, and none on the Update page.
            if (page != WorkspacePage.Update && windowClass != AppWindowClass.Compact) NavigationRail(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
            ) { DeviceWorkspaceRailContent(state, page) { page = it } }
            // The weight makes the page take the width left beside the rail, capped at 1440dp on
            // very wide windows.
            val pageModifier = Modifier.fillMaxSize().weight(1f).widthIn(max = 1440.dp)
            // The page name is the key, so each page restores its own saved state rather than
            // another page's.
            pages.SaveableStateProvider(page.name) {
                // The trailing callback lets a page switch the current page itself, the same way
                // the navigation items do.
                DeviceWorkspacePage(page, entitlement, vm, state, pageModifier) { page = it }
            }
        }
    }
}

/** The workspace pages that the bottom bar and the rail offer; Update opens from the top bar. */
private val navigationPages = listOf(WorkspacePage.Operation, WorkspacePage.Invoices, WorkspacePage.Device)

private fun pageLabel(page: WorkspacePage, workspace: DeviceWorkspace) = when (page) {
    WorkspacePage.Operation -> workspace.operationLabel
    WorkspacePage.Invoices -> "Računi"
    WorkspacePage.Device -> "Naprava"
    WorkspacePage.Update -> "Posodobitev"
}

@Composable
private fun PageIcon(page: WorkspacePage, state: DirState) = when (page) {
    WorkspacePage.Operation -> WorkspaceIconContent(state)()
    WorkspacePage.Invoices -> Icon(Icons.Default.ReceiptLong, null)
    else -> Icon(Icons.Default.PhoneAndroid, null)
}

@Composable
private fun RowScope.DeviceWorkspaceNavItems(page: WorkspacePage, state: DirState, onPage: (WorkspacePage) -> Unit) =
    navigationPages.forEach {
        NavigationBarItem(page == it, { onPage(it) }, { PageIcon(it, state) }, label = { Text(pageLabel(it, state.workspace)) })
    }

@Composable
private fun DeviceWorkspaceRailContent(state: DirState, page: WorkspacePage, onPage: (WorkspacePage) -> Unit) =
    navigationPages.forEach {
        NavigationRailItem(page == it, { onPage(it) }, { PageIcon(it, state) }, label = { Text(pageLabel(it, state.workspace)) })
    }

internal val screenshotIcon: @Composable () -> Unit = { Icon(Icons.Default.Screenshot, "Posnetek zaslona za podporo") }
internal val updateIcon: @Composable () -> Unit = { Icon(Icons.Default.SystemUpdate, "Posodobitev") }
internal val updateMenuIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Nazaj") }

/** Captures the visible screen and hands it to the view model for support. */
internal fun sendScreenshot(context: Context, scope: CoroutineScope, state: DirState, vm: DirViewModel, page: MutableState<WorkspacePage>) {
    // Without an Activity context there is nothing to capture, so the request is dropped
    // without reporting anything.
    val activity = context as? Activity ?: return
    scope.launch {
        // Built from the enum names, e.g. workspace Taxi on page Operation gives
        // "workspace-taxi-operation"; the same label goes to both the capture and the upload.
        val kind = "workspace-${state.workspace.name.lowercase()}-${page.value.name.lowercase()}"
        val screenshot = DebugScreenCapture.capture(activity, kind)
        // A null capture is reported to the view model as a failure instead of being sent.
        if (screenshot == null) {
            vm.supportScreenshotCaptureFailed()
        } else {
            vm.sendSupportScreenshot(screenshot, kind)
        }
    }
}

/**
 * Chooses which screen the workspace shell shows, first from the page and then, on the Operation
 * page, from the device workspace recorded in state. Outside Standalone mode, the Entry, Bar,
 * Restaurant, Guide and Park workspaces go to portal screens, while Standalone mode draws the
 * local workspace screens. Callback adapters that wrap the view model are built inside remember
 * keyed on vm, so each adapter object stays the same across recompositions. All screens receive
 * the same content modifier.
 */
@Composable
internal fun DeviceWorkspacePage(
    page: WorkspacePage,
    entitlement: WorkspaceEntitlement,
    vm: DirViewModel,
    state: DirState,
    content: Modifier,
    onPage: (WorkspacePage) -> Unit,
) {
        when (page) {
            WorkspacePage.Operation -> {
                when (state.workspace) {
                    DeviceWorkspace.Entry -> {
                        // Every mode except Standalone takes the portal branch: Standalone shows
                        // EntryWorkspaceScreen and any other mode shows PortalEntryScreen.
                        if (state.mode != OperatingMode.Standalone) {
                            PortalEntryScreen(
                                state,
                                content
                            )
                        } else {
                            // Only the active flag of the entitlement is passed, not the whole
                            // entitlement.
                            EntryWorkspaceScreen(
                                state,
                                vm,
                                entitlement.active,
                                content
                            )
                        }
                    }

                    DeviceWorkspace.Taxi -> {
                        // Taxi has no mode check, so the same screen appears in every operating
                        // mode.
                        TaxiWorkspaceScreen(
                            state,
                            entitlement,
                            vm,
                            content
                        )
                    }

                    DeviceWorkspace.Bar -> {
                        if (state.mode != OperatingMode.Standalone) {
                            // Bar and Restaurant share PortalPosScreen outside Standalone and
                            // differ only in their local screen.
                            PortalPosScreen(state, vm, content)
                        } else {
                            HospitalityWorkspaceScreen(
                                state,
                                DeviceWorkspace.Bar,
                                entitlement,
                                remember(vm) {
                                    vm::newWorkspaceOrder
                                },
                                content
                            )
                        }
                    }

                    DeviceWorkspace.Restaurant -> {
                        if (state.mode != OperatingMode.Standalone) {
                            PortalPosScreen(state, vm, content)
                        } else {
                            // The same hospitality screen serves both workspaces, told apart by
                            // the workspace value and the adapter type passed in.
                            HospitalityWorkspaceScreen(
                                state,
                                DeviceWorkspace.Restaurant,
                                entitlement,
                                remember(vm) {
                                    vm::newWorkspaceOrder
                                },
                                content
                            )
                        }
                    }

                    DeviceWorkspace.Guide -> {
                        if (state.mode != OperatingMode.Standalone) {
                            // Guide and Park share PortalServiceScreen outside Standalone.
                            PortalServiceScreen(state, vm, content)
                        } else {
                            // Unlike the other local screens, the guide screen is given no state.
                            GuideWorkspaceScreen(
                                entitlement,
                                remember(vm) {
                                    vm::newWorkspaceInvoice
                                },
                                content
                            )
                        }
                    }

                    DeviceWorkspace.Park -> {
                        if (state.mode != OperatingMode.Standalone) {
                            PortalServiceScreen(
                                state,
                                vm,
                                content
                            )
                        } else {
                            ParkWorkspaceScreen(
                                state,
                                vm,
                                entitlement.active,
                                content
                            )
                        }
                    }

                    // The Invoicing workspace draws nothing on the Operation page; invoice content
                    // appears only on the Invoices page.
                    DeviceWorkspace.Invoicing -> Unit
                }
            }

            WorkspacePage.Update -> UpdateScreen(content)
            // The Device page gets two separately remembered adapters: one selects a workspace, the
            // other refreshes the session after this phone's assignment changed (PortalDevicePanel).
            WorkspacePage.Device -> WorkspaceDeviceScreen(
                state,
                entitlement,
                remember(
                    vm
                ) {
                    SelectWorkspaceFunction(vm)
                },
                content,
                remember(vm) { RefreshFunction(vm) })

            WorkspacePage.Invoices -> {
                // As on the Device page, the open and new-invoice adapters are each remembered
                // against vm.
                InvoiceList(
                    state,
                    remember<(Long) -> Unit>(vm) {
                        { vm.openInvoice(it) }
                    }, remember(vm) {
                        vm::newInvoice
                    }, content
                )
            }
        }
}

/**
 * Stacks header, actions, status, notes and footer as five lazy items; the 100dp bottom padding
 * leaves room below the last item.
 */
@Composable
private fun WorkspaceDeviceScreen(
    state: DirState,
    entitlement: WorkspaceEntitlement,
    select: (DeviceWorkspace) -> Unit,
    modifier: Modifier,
    onAction: () -> Unit,
) {
    LazyColumn(
        modifier, contentPadding = PaddingValues(
            start = 18.dp, top = 16.dp,
            end = 18.dp, bottom = 100.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            WorkspaceDeviceHeader(state, entitlement)
        }
        item {
            WorkspaceDeviceActions(state, onAction = onAction)
        }
        item {
            WorkspaceDeviceStatus(state)
        }
        item {
            WorkspaceDeviceNotes(state)
        }
        item {
            WorkspaceDeviceFooter(select = select)
        }
    }
}

/** The licence state of this workspace on this installation. */
@Composable
private fun WorkspaceDeviceHeader(state: DirState, entitlement: WorkspaceEntitlement) =
    WorkspaceEntitlementCard(state.workspace, entitlement)

/** Assigning this phone to the workspace on the portal, or releasing it; nothing in Standalone. */
@Composable
private fun WorkspaceDeviceActions(state: DirState, onAction: () -> Unit) = PortalDevicePanel(state, onAction)

@Composable
private fun WorkspaceDeviceStatus(state: DirState) = ElevatedCard(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Ta naprava", style = MaterialTheme.typography.titleMedium)
        Text("ID namestitve: ${state.installationId}")
        state.session?.let { Text("Podjetje: ${it.org.name}") }
    }
}

@Composable
private fun WorkspaceDeviceNotes(state: DirState) =
    Text(state.workspace.description, color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
private fun WorkspaceDeviceFooter(select: (DeviceWorkspace) -> Unit) =
    OutlinedButton({ select(DeviceWorkspace.Invoicing) }, Modifier.fillMaxWidth()) { Text("Nazaj na dIR") }

/**
 * Summarises one workspace's entitlement: its title, label and explanation, on a colour and icon
 * chosen by whether the entitlement is active.
 */
@Composable
fun WorkspaceEntitlementCard(
    workspace: DeviceWorkspace,
    entitlement: WorkspaceEntitlement,
) {
    // An active entitlement uses the primary container with a Verified icon; an inactive one uses
    // the error container with a Lock icon.
    ElevatedCard(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(
            containerColor = if (entitlement.active) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.errorContainer
            },
        ),
    ) {
        Row(
            Modifier.padding(18.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(if (entitlement.active) Icons.Default.Verified else Icons.Default.Lock, null)
            Column(
                Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(workspace.title, style = MaterialTheme.typography.titleLarge)
                Text(entitlement.label, fontWeight = FontWeight.Bold)
                Text(entitlement.explanation)
            }
        }
    }
}

/**
 * The when is used as an expression, so it must be exhaustive: adding a DeviceWorkspace value will
 * not compile until a branch is added here.
 */
internal fun workspaceIcon(workspace: DeviceWorkspace): ImageVector =
    when (workspace) {
        DeviceWorkspace.Invoicing -> Icons.Default.ReceiptLong
        DeviceWorkspace.Taxi -> Icons.Default.LocalTaxi
        DeviceWorkspace.Park -> Icons.Default.LocalParking
        DeviceWorkspace.Entry -> Icons.Default.ConfirmationNumber
        DeviceWorkspace.Guide -> Icons.Default.Tour
        DeviceWorkspace.Bar -> Icons.Default.LocalBar
        DeviceWorkspace.Restaurant -> Icons.Default.Restaurant
    }
