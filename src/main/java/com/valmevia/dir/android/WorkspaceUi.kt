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
 * A guide booking form whose fields live in plain remember, so they reset to their defaults
 * whenever this screen leaves composition.
 */
@Composable
private fun GuideWorkspaceScreen(
    entitlement: WorkspaceEntitlement,
    onSubmit: (String, String, Long) -> Unit,
    modifier: Modifier,
) {
    val windowClass = LocalAppWindowClass.current
    // Any window class other than Compact counts as wide; the flag is passed on to the form
    // section.
    val wide = windowClass != AppWindowClass.Compact
    var title by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var reference by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }
    // The defaults are quantity "2" and price "45.00", so the form opens with an amount of 9000
    // cents.
    var quantity by remember { mutableStateOf("2") }
    var price by remember { mutableStateOf("45.00") }
    // Recomputed on every keystroke: "2" times euroCents("45.00") = 4500 gives 9000; text that
    // cannot be parsed counts as zero.
    val amount = try { multipliedEuroCents(quantity, price) } catch (e: ArithmeticException) { 0L }
    LazyColumn(
        modifier, contentPadding = PaddingValues(
            start = 18.dp, top = 16.dp,
            end = 18.dp, bottom = 100.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { GuideWorkspaceHeader() }
        item {
            GuideEntitlementSection(entitlement)
        }
        item {
            GuideFormSection(
                wide = wide,
                entitlement = entitlement,
                amount = amount,
                onSubmit = onSubmit,
                notes = notes,
                updateNotes = {
                    notes = it
                },
                title = title,
                updateTitle = {
                    title = it
                },
                reference = reference,
                updateReference = {
                    reference = it
                },
                comment = comment,
                updateComment = {
                    comment = it
                },
                quantity = quantity,
                updateQuantity = {
                    quantity = it
                },
                price = price,
                updatePrice = {
                    price = it
                },
            )
        }
    }
}

/**
 * Parses the quantity with a comma or dot separator (zero if unparsable), multiplies by the price
 * in cents, rounds half up to whole cents and floors at 0; e.g. "1,5" × "3.33" gives 333 × 1.5 =
 * 499.5, which becomes 500. longValueExact throws ArithmeticException if the result exceeds the
 * Long range.
 */
internal fun multipliedEuroCents(quantity: String, price: String): Long =
    (quantity.replace(',', '.').toBigDecimalOrNull() ?: BigDecimal.ZERO).multiply(
        BigDecimal(
            euroCents(
                price,
            ),
        ),
    ).setScale(0, RoundingMode.HALF_UP).longValueExact().coerceAtLeast(0)

/**
 * A single-line field that only asks for a decimal keyboard; it does not filter what is typed, so
 * callers parse the text defensively.
 */
@Composable
internal fun WorkspaceNumberField(
    label: String,
    value: String,
    modifier: Modifier,
    onValueChange: (String) -> Unit,
) =
    OutlinedTextField(
        value, onValueChange, modifier, label = {
            Text(label)
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
    )

/**
 * An order screen for bar or restaurant: pick quantities from active catalogue items, see the
 * sorted order lines and their gross total, then submit.
 */
@Composable
private fun HospitalityWorkspaceScreen(
    state: DirState,
    workspace: DeviceWorkspace,
    entitlement: WorkspaceEntitlement,
    onSubmit: (String, String, String, String, List<InvoiceLine>) -> Unit,
    modifier: Modifier,
) {
    // Only the Restaurant workspace counts as food; every other workspace passed in gets the
    // non-food wording.
    val food = workspace == DeviceWorkspace.Restaurant
    // Filtered on every recomposition, so an item that becomes inactive drops out of the catalogue
    // list.
    val catalogue = state.catalogue.filter(CatalogueItem::active)
    // All form state is keyed on the workspace, so switching between workspaces clears the order
    // and the fields; quantities stays a MutableState so child rows can update it directly.
    val quantities = remember(workspace) { mutableStateOf(emptyMap<CatalogueItem, Int>()) }
    var notes by remember(workspace) { mutableStateOf("") }
    var reference by remember(workspace) { mutableStateOf("") }
    // Tip and payment start as the text "2" and "cash" and are handed to the submit section as
    // strings.
    var tip by remember(workspace) { mutableStateOf("2") }
    var payment by remember(workspace) {
        mutableStateOf(
            "cash",
        )
    }
    // Sorted by item name so the invoice lines follow the same order as the order rows shown
    // further down.
    val lines = quantities.value.entries.sortedBy { it.key.name }
        .map { (item, quantity) ->
            hospitalityLine(item, quantity, state.vatRegistered)
        }
    // The gross total is the sum of each line's grossCents, and is zero when no item is chosen.
    val gross = lines.sumOf(InvoiceLine::grossCents)
    LazyColumn(
        modifier, contentPadding = PaddingValues(
            start = 18.dp, top = 16.dp, end = 18.dp, bottom = 110.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { HospitalityHeader(food) }
        item {
            HospitalityEntitlement(workspace, entitlement)
        }
        item {
            HospitalityFields(
                food,
                reference = reference,
                updateReference = {
                    reference = it
                },
                notes = notes,
                updateNotes = {
                    notes = it
                },
                tip = tip,
                updateTip = {
                    tip = it
                },
                payment = payment,
                updatePayment = {
                    payment = it
                },
            )
        }
        item {
            HospitalityCatalogue(food)
        }
        // With no active items a placeholder row takes the place of the catalogue rows.
        if (catalogue.isEmpty()) item { HospitalityEmptyCatalogue() }
        // The key combines id, code and name; order rows below use an "order:" prefix so their
        // keys never clash with catalogue rows in the same list.
        items(catalogue, key = { "${it.id}:${it.code}:${it.name}" }) {
            HospitalityCatalogueItem(it, food, quantities, state)
        }
        // The order header and the submit section appear only once at least one item has a
        // quantity.
        if (quantities.value.isNotEmpty()) {
            item {
                HospitalityOrderHeader()
            }
        }
        items(
            quantities.value.entries.sortedBy { it.key.name },
            key = { "order:${it.key.id}:${it.key.code}:${it.key.name}" },
        ) {
            HospitalityOrderLine(
                itemAndQuantity = it,
                quantities = quantities,
                state = state,
            )
        }
        if (quantities.value.isNotEmpty()) {
            item {
                // Receives the precomputed lines and gross total along with quantities, tip,
                // payment, notes and reference.
                HospitalitySubmit(
                    entitlement, food, onSubmit, notes, reference, tip, payment,
                    lines, quantities, gross,
                )
            }
        }
    }
}

// Catalogue ids that are not positive are not linked to the invoice line.
internal fun hospitalityLine(item: CatalogueItem, quantity: Int, allowVat: Boolean): InvoiceLine =
    InvoiceLine(
        description = item.name,
        serviceCode = item.code.ifBlank { "item" },
        quantity = quantity.toString(),
        unit = item.unit,
        unitCents = item.unitCents,
        vatBps = if (allowVat) item.vatBps else 0,
        itemId = item.id.takeIf { it > 0L },
    )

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

/**
 * Accepts a comma or a dot, treats unparsable text as zero, shifts two places and rounds half up,
 * e.g. "12,345" gives 1234.5, which becomes 1235; negatives are not clamped, and longValueExact
 * throws ArithmeticException beyond the Long range.
 */
private fun euroCents(value: String): Long =
    (value.replace(',', '.').toBigDecimalOrNull() ?: BigDecimal.ZERO)
        .movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
