/*
 * Renders the header item of the portal service list in Compose, for either parking sessions or
 * service jobs depending on parking. All inputs and the selected record id live in MutableState
 * holders passed in by the caller, and this class reads and writes them in place. Every server
 * action goes through state.request with the shared busy and error holders: either through a
 * request builder or through mutate with an action name and a JSON body. Selecting id 0 shows the
 * creation form, and a non-null record shows its details and actions.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Header item of the portal service screen: record picker, forms for a new record and actions on the selected one.
private class PortalServiceItemContent(
  private val state: DirState,
  private val scope: CoroutineScope,
  private val api: DirApi,
  private val parking: Boolean,
  private val records: List<JSONObject>,
  private val selected: MutableLongState,
  private val customer: MutableState<String>,
  private val customerId: MutableState<String>,
  private val contract: MutableState<String>,
  private val title: MutableState<String>,
  private val meeting: MutableState<String>,
  private val writable: Boolean,
  private val data: JSONObject?,
  private val zone: MutableState<String>,
  private val plate: MutableState<String>,
  private val minutes: MutableState<String>,
  private val amount: MutableState<String>,
  private val rate: MutableState<String>,
  private val worker: MutableState<String>,
  private val record: JSONObject?,
  private val vm: DirViewModel,
  private val seconds: MutableState<String>,
  private val distance: MutableState<String>,
  private val events: PortalEvents,
  private val paymentMethod: MutableState<String>,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val message: MutableState<String>,
  private val root: MutableState<JSONObject?>,
  private val readbackSeen: MutableLongState,
  private val link: MutableState<String>,
  private val settleConfirm: MutableState<Boolean>,
) {
    /**
     * Lays out the header in a fixed order: status rows first, then the record picker, then the
     * creation form, then the record block. It is an extension on LazyItemScope, so it is called
     * with a lazy list item as receiver. Every input and button below includes !busy.value in its
     * enabled check, so one running request locks the whole item.
     */
    @Composable
    fun LazyItemScope.Content() {
      Text(
        text = state.workspace.title,
        style = MaterialTheme.typography.headlineSmall,
      )
      // busy is passed to every state.request call below, so this bar and the disabled controls
      // follow the same flag.
      if (busy.value) {
        LinearProgressIndicator(
          modifier = Modifier.fillMaxWidth()
        )
      }
      // Copying error.value into a local lets the null check smart-cast it to String. A
      // MutableState value property can't be smart-cast directly.
      val currentError = error.value
      if (currentError != null) {
        Text(
          text = currentError,
          color = MaterialTheme.colorScheme.error,
        )
      }
      // An empty message hides this row. onSelect clears message whenever a record is picked.
      if (message.value.isNotEmpty()) {
        Text(text = message.value)
      }
      // The callback is remembered on state, scope and api, so recomposition reuses the same
      // lambda until one of them changes. The holders it captures are read when it is clicked.
      val onReload: () -> Unit = remember(state, scope, api) {
        {
          state.request(scope, busy, error, reloadRequest(api, state, root, readbackSeen))
        }
      }
      OutlinedButton(
        onClick = onReload,
        enabled = !busy.value,
        content = { Text("Osveži") },
      )
      // Both modes share this picker. Only its label and the field shown in each option depend on
      // parking.
      val recordLabel = if (parking) "Parkiranje" else "Tura / storitev"
      val currentValue = selected.longValue.toString()
      // Option value "0" is the new-record entry. It matches selected.longValue == 0L, which is
      // what shows the creation form further down.
      val baseOptions =
        listOf(
          ReportChoice(
            value = "0",
            label = "Nov zapis",
          )
        )
      // Each record becomes an option whose value is its id as text, so the value round-trips
      // through toLong in onSelect. Example: id 42 in parking mode with plate AB-123 and status
      // active gives the label "#42 · AB-123 · active".
      val mapped = ArrayList<ReportChoice>(records.size)
      for (entry in records) {
        val id = entry.long("id")
        mapped.add(
          ReportChoice(
            value = id.toString(),
            label =
              buildString {
                append("#")
                append(id)
                append(" · ")
                append(if (parking) entry.text("vehicleRegistration") else entry.text("customerName"))
                append(" · ")
                append(entry.text("status"))
              },
          )
        )
      }
      // The new-record option always comes first, followed by records in their given order.
      val options = baseOptions + mapped
      // Picking an option stores its id and clears the link, message, customer, title and meeting
      // fields. It also resets customerId and contract to "0", so those pickers fall back to
      // manual entry and direct billing. Option values are all numeric ids, so toLong here sees no
      // free text.
      val onSelect: (String) -> Unit = remember(selected, customer, customerId, contract, title, meeting) {
        { given: String ->
          selected.longValue = given.toLong()
          link.value = ""
          message.value = ""
          customer.value = ""
          customerId.value = "0"
          contract.value = "0"
          title.value = ""
          meeting.value = ""
        }
      }
      ReportSelect(
        label = recordLabel,
        value = currentValue,
        options = options,
        enabled = !busy.value,
        onChange = onSelect,
      )
      // The creation form needs three things at once: the new-record option selected, writable
      // true, and a non-null data object that supplies zones, rates, workers and contracts. If
      // data is null, nothing is shown even in new-record mode.
      if (selected.longValue == 0L && writable && data != null) {
        if (parking) {
          // Zone "0" is the placeholder. The start button stays disabled until a real zone id is
          // chosen.
          val baseZoneOptions = listOf(ReportChoice(value = "0", label = "Izberite"))
          val zonesArray = data.optJSONArray("zones")
          // A missing zones array yields an empty list, leaving only the placeholder, so parking
          // can't be started.
          val zonesList = if (zonesArray != null) zonesArray.objects() else null
          val zones = zonesList ?: emptyList()
          val zoneOptions = ArrayList<ReportChoice>(zones.size)
          for (zoneEntry in zones) {
            val zoneId = zoneEntry.long("id")
            zoneOptions.add(ReportChoice(value = zoneId.toString(), label = zoneEntry.text("name")))
          }
          val onZoneChange: (String) -> Unit = remember(zone) {
            { newValue: String -> zone.value = newValue }
          }
          ReportSelect(
            label = "Parkirna cona",
            value = zone.value,
            options = baseZoneOptions + zoneOptions,
            enabled = !busy.value,
            onChange = onZoneChange,
          )
          val onPlateChange: (String) -> Unit = remember(plate) {
            { newValue: String -> plate.value = newValue }
          }
          OutlinedTextField(
            value = plate.value,
            onValueChange = onPlateChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text("Registrska številka") },
          )
          val onMinutesChange: (String) -> Unit = remember(minutes) {
            { newValue: String -> minutes.value = newValue }
          }
          OutlinedTextField(
            value = minutes.value,
            onValueChange = onMinutesChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text("Minute") },
          )
          // Minutes, zone and plate go to startParkingRequest as text holders, so any parsing
          // happens inside that builder. selected, link and root are handed over with them.
          val onStartParking: () -> Unit = remember(state, scope, minutes, api, zone, plate, selected) {
            {
              state.request(scope, busy, error, startParkingRequest(state, api, minutes, readbackSeen, zone, plate, selected, link, root))
            }
          }
          // Enabling depends only on busy and the zone. Plate and minutes are not checked before
          // the request is built.
          Button(
            onClick = onStartParking,
            enabled = !busy.value && zone.value != "0",
            content = { Text("Začni parkiranje") },
          )
        } else {
          // Customer id "0" means the customer name is typed by hand in the field below.
          val basePartnerOptions = listOf(
            ReportChoice(
              value = "0",
              label = "Ročni vnos",
            )
          )
          val partnerOptions = ArrayList<ReportChoice>(state.partners.size)
          for (partner in state.partners) {
            partnerOptions.add(ReportChoice(value = partner.id.toString(), label = partner.name))
          }
          // Choosing a directory partner overwrites the customer field with that partner's name.
          // Choosing "0" clears it.
          val onCustomerIdChange: (String) -> Unit = remember(customerId, customer, state) {
            { given: String -> onCustomerIdChanged(state, customerId, customer, given) }
          }
          ReportSelect(
            label = "Stranka iz imenika",
            value = customerId.value,
            options = basePartnerOptions + partnerOptions,
            enabled = !busy.value,
            onChange = onCustomerIdChange,
          )
          // Typing a name does not reset customerId, so a partner chosen above stays selected
          // after the name is edited.
          val onCustomerChange: (String) -> Unit = remember(customer) {
            { newValue: String -> customer.value = newValue }
          }
          OutlinedTextField(
            value = customer.value,
            onValueChange = onCustomerChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text("Stranka") },
          )
          val onTitleChange: (String) -> Unit = remember(title) {
            { newValue: String -> title.value = newValue }
          }
          OutlinedTextField(
            value = title.value,
            onValueChange = onTitleChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text("Naziv") },
          )
          val onMeetingChange: (String) -> Unit = remember(meeting) {
            { newValue: String -> meeting.value = newValue }
          }
          OutlinedTextField(
            value = meeting.value,
            onValueChange = onMeetingChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text("Mesto srečanja") },
          )
          val onAmountChange: (String) -> Unit = remember(amount) {
            { newValue: String -> amount.value = newValue }
          }
          OutlinedTextField(
            value = amount.value,
            onValueChange = onAmountChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text("Znesek") },
          )
          // Rate "0" is the agreed-amount option and is always offered, even when data has no
          // rates.
          val baseRateOptions = listOf(ReportChoice(value = "0", label = "Dogovorjeni znesek"))
          val ratesArray = data.optJSONArray("rates")
          val ratesList = if (ratesArray != null) ratesArray.objects() else null
          val rates = ratesList ?: emptyList()
          val serviceRates = ArrayList<JSONObject>()
          for (item in rates) {
            // Only rates whose serviceKind is guide, caddy or tutor are offered. Any other kind,
            // or a blank one, is dropped. For example, a rate of kind parking never appears here.
            if (setOf("guide", "caddy", "tutor").contains(item.text("serviceKind"))) {
              serviceRates.add(item)
            }
          }
          val rateOptions = ArrayList<ReportChoice>(serviceRates.size)
          for (rateEntry in serviceRates) {
            val rateId = rateEntry.long("id")
            rateOptions.add(ReportChoice(value = rateId.toString(), label = rateEntry.text("name")))
          }
          val onRateChange: (String) -> Unit = remember(rate) {
            { newValue: String -> rate.value = newValue }
          }
          ReportSelect(
            label = "Tarifa",
            value = rate.value,
            options = baseRateOptions + rateOptions,
            enabled = !busy.value,
            onChange = onRateChange,
          )
          // Worker "0" leaves the job unassigned. The other options use each worker's id and
          // displayName.
          val baseWorkerOptions = listOf(ReportChoice(value = "0", label = "Nedodeljeno"))
          val workersArray = data.optJSONArray("workers")
          val workersList = if (workersArray != null) workersArray.objects() else null
          val workers = workersList ?: emptyList()
          val workerOptions = ArrayList<ReportChoice>(workers.size)
          for (workerEntry in workers) {
            val workerId = workerEntry.long("id")
            workerOptions.add(ReportChoice(value = workerId.toString(), label = workerEntry.text("displayName")))
          }
          val onWorkerChange: (String) -> Unit = remember(worker) {
            { newValue: String -> worker.value = newValue }
          }
          ReportSelect(
            label = "Izvajalec",
            value = worker.value,
            options = baseWorkerOptions + workerOptions,
            enabled = !busy.value,
            onChange = onWorkerChange,
          )
          // Contract "0" bills the customer directly. Each contract option joins its name and
          // billingRole with " · ".
          val baseContractOptions = listOf(
            ReportChoice(
              value = "0",
              label = "Neposredno stranki",
            )
          )
          val contractsArray = data.optJSONArray("contracts")
          val contractsList = if (contractsArray != null) contractsArray.objects() else null
          val contracts = contractsList ?: emptyList()
          val contractOptions = ArrayList<ReportChoice>(contracts.size)
          for (contractEntry in contracts) {
            val contractId = contractEntry.long("id")
            contractOptions.add(
              ReportChoice(
                value = contractId.toString(),
                label =
                  buildString {
                    append(contractEntry.text("name"))
                    append(" · ")
                    append(contractEntry.text("billingRole"))
                  },
              )
            )
          }
          val onContractChange: (String) -> Unit = remember(contract) {
            { newValue: String -> contract.value = newValue }
          }
          ReportSelect(
            label = "Pogodba",
            value = contract.value,
            options = baseContractOptions + contractOptions,
            enabled = !busy.value,
            onChange = onContractChange,
          )
          // Amount, rate, worker, contract and customerId are passed as string holders, so
          // converting them to numbers is left to createJobRequest.
          val onCreateJob: () -> Unit = remember(state, scope, amount, api, customerId, customer, title, meeting, rate, worker, contract, selected) {
            {
              state.request(scope, busy, error, createJobRequest(api, amount, customerId, customer, title, meeting, rate, worker, contract, selected, state, root, readbackSeen))
            }
          }
          // Title is the only required field. A blank or whitespace-only title keeps Create
          // disabled, while an empty customer or amount does not.
          Button(
            onClick = onCreateJob,
            enabled = !busy.value && !title.value.isBlank(),
            content = { Text("Ustvari") },
          )
        }
      }
      // currentRecord keys the remembered callbacks below, so they are rebuilt when a different
      // JSONObject instance is passed in.
      val currentRecord = record
      if (currentRecord != null) {
        Text(
          text =
                    buildString {
                      // The heading picks the field the same way the picker labels do: plate for
                      // parking, customer name otherwise.
                      append(currentRecord.text(if (parking) "vehicleRegistration" else "customerName"))
                      append(" · ")
                      append(currentRecord.text("status"))
                    },
          style = MaterialTheme.typography.titleLarge,
        )
        // amountCents goes through eur for display, and paymentState is shown as stored.
        Text(text = "Znesek ${eur(currentRecord.long("amountCents"))} · plačilo ${currentRecord.text("paymentState")}")
        // The invoice button appears only for a positive invoiceId. A zero or negative id hides
        // it.
        if (currentRecord.long("invoiceId") > 0L) {
          val onOpenInvoice: () -> Unit = remember(vm, currentRecord) {
            { openInvoice(vm, currentRecord) }
          }
          OutlinedButton(
            onClick = onOpenInvoice,
            enabled = !busy.value,
            content = { Text("Odpri račun") },
          )
        }
        // Unlike the top reload, this request also receives parking, selected and message.
        val onReloadRecord: () -> Unit = remember(state, scope, api, parking, selected) {
          {
            state.request(scope, busy, error, reloadRecordRequest(api, parking, selected, message, state, root, readbackSeen))
          }
        }
        OutlinedButton(
          onClick = onReloadRecord,
          enabled = !busy.value,
          content = { Text("Osveži zapis") },
        )
        // Without write permission, only the heading, amount line, invoice button and record
        // reload are shown.
        if (writable) {
          if (parking) {
            val purchasedMinutes = currentRecord.text("purchasedMinutes")
            // The local-time field is preferred. When it is blank, the plain field is shown
            // instead.
            val validUntil = currentRecord.text("validUntilLocal").ifBlank { currentRecord.text("validUntil") }
            val exitDeadline = currentRecord.text("exitDeadlineLocal").ifBlank { currentRecord.text("exitDeadline") }
            Text(text = "Kupljeno $purchasedMinutes min · velja do $validUntil · izhod do $exitDeadline")
            // The free-parking note needs both flags true. free without covered shows nothing
            // extra.
            if (currentRecord.bool("free") && currentRecord.bool("covered")) {
              Text(text = "Brezplačno parkiranje · kritje ni bančno plačilo.")
            }
            if (currentRecord.text("gateCode").isNotBlank()) {
              Text(text = "Izhodna koda: ${currentRecord.text("gateCode")}")
            }
            // A session counts as active unless its status is exited, cancelled or expired. Any
            // other status, including blank, allows extension if the remaining checks pass.
            val active = currentRecord.text("status") !in setOf("exited", "cancelled", "expired")
            // This field writes the same minutes holder the start form uses, so it shows whatever
            // text that holder already holds.
            val onMinutesChange: (String) -> Unit = remember(minutes) {
              { newValue: String -> minutes.value = newValue }
            }
            OutlinedTextField(
              value = minutes.value,
              onValueChange = onMinutesChange,
              modifier = Modifier.fillMaxWidth(),
              enabled = !busy.value,
              label = { Text("Dodatne minute") },
            )
            val onExtend: () -> Unit = remember(state, scope, minutes, currentRecord, api, selected) {
              {
                state.request(scope, busy, error, extendParkingRequest(state, currentRecord, api, minutes, readbackSeen, selected, link, root))
              }
            }
            // Extend needs busy false, an active status and a gateTokenVersion key. JSONObject.has
            // only checks that the key is present, so a JSON null value still counts.
            Button(
              onClick = onExtend,
              enabled = !busy.value && active && currentRecord.has("gateTokenVersion"),
              content = { Text("Podaljšaj") },
            )
          } else {
            // A blank billingMode is treated as direct. supplier shows the supplier note,
            // principal shows the principal note, and any other value shows the direct-payment
            // note.
            val billingMode = currentRecord.text("billingMode").ifBlank { "direct" }
            val billingText = if (billingMode == "supplier") {
                    "Obračun dobavitelju po pogodbi; ne zahtevajte neposrednega plačila stranke."
            } else {
              if (billingMode == "principal") {
                      "Obračun pogodbenemu naročniku."
              } else {
                      "Neposredno plačilo stranke."
              }
            }
            Text(text = billingText)
            // A job stays open unless its status is completed, cancelled or paid. A closed job
            // shows only the billing note.
            val open = currentRecord.text("status") !in setOf("completed", "cancelled", "paid")
            if (open) {
              val onSecondsChange: (String) -> Unit = remember(seconds) {
                { newValue: String -> seconds.value = newValue }
              }
              OutlinedTextField(
                value = seconds.value,
                onValueChange = onSecondsChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                label = { Text("Trajanje (s)") },
              )
              val onDistanceChange: (String) -> Unit = remember(distance) {
                { newValue: String -> distance.value = newValue }
              }
              OutlinedTextField(
                value = distance.value,
                onValueChange = onDistanceChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                label = { Text("Razdalja (m)") },
              )
              // A positive activeLegId selects the stop action. Otherwise a new leg can be
              // started.
              if (currentRecord.long("activeLegId") > 0L) {
                val onStopLeg: () -> Unit = remember(state, scope, writable, api, events, vm, selected, customer, customerId, title, meeting, contract, seconds, distance) {
                  {
                    // elapsedSeconds and distanceM come from toLong on the text holders. The
                    // button below is enabled only while both parse to zero or more.
                    val body = JSONObject().put("jobId", selected.longValue).put("elapsedSeconds", seconds.value.toLong()).put("distanceM", distance.value.toLong())
                    mutate(writable, state, api, events, vm, readbackSeen, link, selected, customer, customerId, title, meeting, contract, seconds, distance, root, scope, busy, error, "stopLeg", body)
                  }
                }
                // Missing or unparsable input maps to -1, so both fields must hold whole numbers
                // of zero or more. Example: seconds "90" and distance "" give 90 and -1, so the
                // button stays disabled. "90" and "0" enable it.
                val stopEnabled = !busy.value && (seconds.value.toLongOrNull() ?: -1L) >= 0L && (distance.value.toLongOrNull() ?: -1L) >= 0L
                Button(
                  onClick = onStopLeg,
                  enabled = stopEnabled,
                  content = { Text("Zaključi odsek") },
                )
              } else {
                // Starting a leg always sends legKind outbound and occupancy occupied along with
                // the selected job id.
                val onStartLeg: () -> Unit = remember(state, scope, writable, api, events, vm, selected, customer, customerId, title, meeting, contract, seconds, distance) {
                  {
                    val body = JSONObject().put("jobId", selected.longValue).put("legKind", "outbound").put("occupancy", "occupied")
                    mutate(writable, state, api, events, vm, readbackSeen, link, selected, customer, customerId, title, meeting, contract, seconds, distance, root, scope, busy, error, "startLeg", body)
                  }
                }
                Button(
                  onClick = onStartLeg,
                  enabled = !busy.value,
                  content = { Text("Začni odsek") },
                )
              }
              // Supplier and principal jobs are closed through the contract action. Direct jobs
              // get payment controls instead.
              if (billingMode != "direct") {
                val onCompleteContractJob: () -> Unit = remember(state, scope, writable, api, events, vm, selected, customer, customerId, title, meeting, contract, seconds, distance) {
                  {
                    val body = JSONObject().put("jobId", selected.longValue)
                    mutate(writable, state, api, events, vm, readbackSeen, link, selected, customer, customerId, title, meeting, contract, seconds, distance, root, scope, busy, error, "completeContractJob", body)
                  }
                }
                Button(
                  onClick = onCompleteContractJob,
                  enabled = !busy.value,
                  content = { Text("Zaključi po pogodbi") },
                )
              } else {
                // Payment method values are the fixed strings cash and card.
                val paymentOptions = listOf(
                  ReportChoice(value = "cash", label = "Gotovina"),
                  ReportChoice(value = "card", label = "Kartica"),
                )
                val onPaymentMethodChange: (String) -> Unit = remember(paymentMethod) {
                  { newValue: String -> paymentMethod.value = newValue }
                }
                ReportSelect(
                  label = "Prejeto plačilo",
                  value = paymentMethod.value,
                  options = paymentOptions,
                  enabled = !busy.value,
                  onChange = onPaymentMethodChange,
                )
                // Settle only sets settleConfirm to true and sends no request from this class. The
                // payment method chosen above is not passed along here.
                val onSettle: () -> Unit = remember {
                  { settleConfirm.value = true }
                }
                // Settle also needs the invoice.write capability. With no session, orEmpty yields
                // an empty list, so the button stays disabled.
                Button(
                  onClick = onSettle,
                  enabled = !busy.value && state.session?.capabilities.orEmpty().contains("invoice.write"),
                  content = { Text("Poravnaj") },
                )
                val onPaymentLink: () -> Unit = remember(state, scope, writable, api, events, vm, selected, customer, customerId, title, meeting, contract, seconds, distance) {
                  {
                    // The link request names its target by kind job and the selected id, not by
                    // the record object.
                    val body = JSONObject().put("kind", "job").put("id", selected.longValue)
                    mutate(writable, state, api, events, vm, readbackSeen, link, selected, customer, customerId, title, meeting, contract, seconds, distance, root, scope, busy, error, "paymentLink", body)
                  }
                }
                OutlinedButton(
                  onClick = onPaymentLink,
                  enabled = !busy.value,
                  content = { Text("Povezava za plačilo") },
                )
              }
            }
          }
        }
      }
    }

  companion object {
    /**
     * Looks up the partner whose id text equals given. When there is no match, including "0", it
     * stores an empty name while customerId still keeps given.
     */
    private fun onCustomerIdChanged(
      state: DirState,
      customerId: MutableState<String>,
      customer: MutableState<String>,
      given: String,
    ) {
      customerId.value = given
      customer.value = state.partners.find { it.id.toString() == given }?.name.orEmpty()
    }

    private fun openInvoice(
      vm: DirViewModel,
      r: JSONObject,
    ) {
      // Passes the record's invoiceId to the view model. The only caller reaches this when that id
      // is positive.
      vm.openInvoice(r.long("invoiceId"))
    }
  }
}
