/*
 * Stand-ins for screens that the shell routes to but whose files are not in the build yet, so the
 * shell compiles and opens an empty page meanwhile. Each has the signature its caller uses; the
 * issue named beside it brings the real screen and deletes the stand-in here.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp


// Issue 17 (taxi) replaces TaxiWorkspaceScreen; issue 18 the portal screens (PortalEntryUi.kt,
// PortalPosUi.kt, PortalServiceUi.kt) and the phone's Guide and Bar/Restaurant screens
// (WorkspaceUiPhoneScreens.kt, back into WorkspaceUi.kt).
@Composable fun TaxiWorkspaceScreen(state: DirState, entitlement: WorkspaceEntitlement, vm: DirViewModel, modifier: Modifier) = Box(modifier)
@Composable fun PortalPosScreen(state: DirState, vm: DirViewModel, modifier: Modifier = Modifier) = Box(modifier)
@Composable fun PortalServiceScreen(state: DirState, vm: DirViewModel, modifier: Modifier = Modifier) = Box(modifier)
@Composable internal fun GuideWorkspaceScreen(entitlement: WorkspaceEntitlement, onSubmit: (String, String, Long) -> Unit, modifier: Modifier) = Box(modifier)
@Composable internal fun HospitalityWorkspaceScreen(
    state: DirState, workspace: DeviceWorkspace, entitlement: WorkspaceEntitlement,
    onSubmit: (String, String, String, String, List<InvoiceLine>) -> Unit, modifier: Modifier,
) = Box(modifier)

