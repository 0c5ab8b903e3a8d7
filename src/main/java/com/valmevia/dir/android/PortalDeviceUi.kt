/*
 * Shows a card where a connected device loads its portal entitlements and assignments, assigns the
 * current workspace to this phone, or releases an assignment after confirmation. The composable
 * keeps busy, error, data and readback state in remembered holders and passes them all to
 * runPortalAction, which runs one request at a time. Every action is followed by a bootstrap
 * reload whose result replaces the shown data. Mutating actions wait until a bootstrap for the
 * current portalReadbackGeneration has succeeded, and they call changed afterwards.
 */
package com.valmevia.dir.android

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PortalDevicePanel(
  state: DirState,
  changed: () -> Unit
) {
  // Standalone mode renders nothing and sends no requests.
  if (state.mode == OperatingMode.Standalone) return
  val context = LocalContext.current
  val transport = LocalPortalTransport.current
  val organizationId = state.session?.org?.id
  // The client is rebuilt whenever the context, organization id or transport changes.
  val api = remember(context, organizationId, transport) { DirApi(context, organizationId, transport) }
  val scope = rememberCoroutineScope()
  val busy = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }
  val data = remember { mutableStateOf<JSONObject?>(null) }
  // -1 marks that no bootstrap has succeeded yet, so any real generation differs from it and
  // triggers the first load.
  val readbackSeen = remember { mutableLongStateOf(-1L) }
  val manualLabel = remember { mutableStateOf(Build.MODEL) }
  val releaseTarget = remember { mutableStateOf<Long?>(null) }
  // Any workspace not listed here, Taxi included, is sent as "taxi".
  val workspace = when (state.workspace) {
    DeviceWorkspace.Bar -> "bar"
    DeviceWorkspace.Restaurant -> "restaurant"
    DeviceWorkspace.Entry -> "entry"
    DeviceWorkspace.Guide -> "guide"
    DeviceWorkspace.Park -> "park"
    else -> "taxi"
  }
  // Runs again when the organization, the generation or loading changes. It waits until nothing
  // is in flight, and loads only when nothing is loading and the shown data is not yet from the
  // current generation.
  LaunchedEffect(state.session?.org?.id, state.portalReadbackGeneration, state.loading) {
    snapshotFlow { busy.value }.first { !it }
    if (state.loading || readbackSeen.longValue == state.portalReadbackGeneration) return@LaunchedEffect
    runPortalAction(state, scope, busy, readbackSeen, error, api, changed, data, "bootstrap", JSONObject())
  }
  ElevatedCard(Modifier.fillMaxWidth()) {
    Column(
      Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      Text("Dodelitev vmesnika napravi", style = MaterialTheme.typography.titleMedium)
      if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
      error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
      data.value?.optJSONArray("workspaceEntitlements")?.objects()?.forEach { item ->
        Text(
          "${item.text("label")} · ${item.long("quantity")} naprav · ${item.long("availableAssignments")} prostih dodelitev"
        )
      }
      // Assigning and releasing are offered only to the admin role.
      if (state.session?.org?.role == "admin") {
        OutlinedTextField(
          manualLabel.value,
          { manualLabel.value = it },
          label = { Text("Oznaka") },
          enabled = !busy.value,
          modifier = Modifier.fillMaxWidth()
        )
        // Assigning stays disabled until a bootstrap has returned data, because the action relies
        // on that readback.
        Button(
          onClick = {
            val fields = JSONObject()
              .put("workspace", workspace)
              .put("label", manualLabel.value)
            runPortalAction(state, scope, busy, readbackSeen, error, api, changed, data, "assignDevice", fields)
          },
        enabled = !busy.value && data.value != null
        ) { Text("Dodeli ${state.workspace.title} temu telefonu") }
        // A release button appears only for assignments on this installation whose packageKey is
        // one of the workspace's add-on keys. For Taxi, "taxi_pro" also counts, so a taxi_pro
        // assignment on this phone gets its own button.
        val assignments = data.value?.optJSONArray("assignments")?.objects().orEmpty()
        assignments.filter {
          it.text("installationUuid") == state.installationId &&
            (state.workspace.addonKeys.contains(it.text("packageKey")) || state.workspace == DeviceWorkspace.Taxi && it.text("packageKey") == "taxi_pro")
        }.forEach { assignment ->
          OutlinedButton(
            onClick = { releaseTarget.value = assignment.long("id") },
            enabled = !busy.value
          ) { Text("Sprosti ${state.workspace.title} na tej napravi") }
        }
      }
      OutlinedButton(
        onClick = {
          runPortalAction(state, scope, busy, readbackSeen, error, api, changed, data, "bootstrap", JSONObject())
        },
        enabled = !busy.value
      ) { Text("Osveži") }
    }
  }
  val releaseId = releaseTarget.value
  if (releaseId != null) {
    // The target is cleared before the action runs, which closes the dialog even if the request is
    // then rejected by the guards.
    AlertDialog(
      onDismissRequest = { releaseTarget.value = null },
      confirmButton = {
        Button(
          onClick = {
            releaseTarget.value = null
            val fields = JSONObject().put("assignmentId", releaseId)
            runPortalAction(state, scope, busy, readbackSeen, error, api, changed, data, "releaseDevice", fields)
          }
        ) { Text("Potrdi") }
      },
      dismissButton = {
        TextButton(onClick = { releaseTarget.value = null }) { Text("Prekliči") }
      },
      title = { Text("Sprosti dodelitev") },
      text = { Text("Ali res želiš sprostiti to dodelitev?") }
    )
  }
}

/**
 * Runs an action and then reloads the data with a bootstrap request. The state holders are passed
 * in so the UI can follow progress and errors.
 */
private fun runPortalAction(
  state: DirState,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  readbackSeen: MutableLongState,
  error: MutableState<String?>,
  api: DirApi,
  changed: () -> Unit,
  data: MutableState<JSONObject?>,
  action: String,
  fields: JSONObject
) {
  // Only one request at a time is allowed, and none while the app state is loading.
  if (busy.value || state.loading) return
  // Example: the generation is 3 and readbackSeen is 2. An assign request is dropped until a
  // bootstrap records 3.
  if (action != "bootstrap" && readbackSeen.longValue != state.portalReadbackGeneration) return
  // Busy is set before the coroutine starts, so a second tap in the same frame is turned away.
  busy.value = true
  error.value = null
  scope.launch {
    try {
      api.workspaceRequest(action, state.installationId, fields)
      // Reload the panel data after the action has been applied
      data.value = api.workspaceRequest("bootstrap", state.installationId)
      // Marks the freshly loaded data as matching this generation, which unlocks mutating actions.
      readbackSeen.longValue = state.portalReadbackGeneration
      if (action != "bootstrap") changed()
    } catch (exception: CancellationException) {
      // Cancellation is rethrown so that leaving the scope is not shown as an error.
      throw exception
    } catch (exception: Exception) {
      // A null message falls back to a general text, so the failure is still shown.
      error.value = exception.message ?: "Neznana napaka."
    } finally {
      busy.value = false
    }
  }
}
