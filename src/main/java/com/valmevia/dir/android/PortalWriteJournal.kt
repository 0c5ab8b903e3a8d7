/*
 * Stores one JSON record per write attempt, keyed by market, company, lowercased operator,
 * endpoint and action, so at most one attempt per key exists at a time. begin writes the record
 * with a fresh attempt id. complete deletes it, uncertain flags it, and resolve marks it so that a
 * new begin for the same key is allowed. The in-memory active set holds attempt ids started in
 * this process and not yet settled, which keeps them out of pending. One companion lock serialises
 * begin, complete and resolve across every instance.
 */
package com.valmevia.dir.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

// Journal of portal write attempts kept in shared preferences. An attempt stays stored
// until it is completed or resolved; an unresolved attempt blocks a repeat of the same
// action and is listed as pending for the matching session and market.
internal class PortalWriteJournal(private val prefs: SharedPreferences) {
    /**
     * Opens the private preferences file named by PREF, so every instance built from a Context
     * reads the same store.
     */
    constructor(context: Context) : this(
        context.getSharedPreferences(Companion.PREF, Context.MODE_PRIVATE)
    )

    /**
     * The getters parse value on every read, so changes that put makes to value later are visible
     * through them.
     */
    data class Record(val key: String, val value: JSONObject) {
        val endpoint: String get() = value.text("endpoint")
        val action: String get() = value.text("action")
        val payload: JSONObject get() = value.getJSONObject("payload")
        val company: Long get() = value.long("company")
        val operator: String get() = value.text("operator")
        val market: String get() = value.text("market")
    }

    fun begin(company: Long, operator: String, market: String, endpoint: String, payload: JSONObject): Record =
        synchronized(Companion.lock) {
            require(company > 0 && operator.isNotBlank()) {
                "Pred spremembo preverite prijavo in podjetje."
            }
            // For market "si", company 42, operator "Op", endpoint "crm-admin.php" and action
            // "save", the key is "si:42:op:crm-admin.php:save".
            val key = "$market:$company:${operator.lowercase(Locale.ROOT)}:$endpoint:${payload.text("action")}"
            // An existing record blocks the new attempt unless its resolved flag is set, whether
            // it is still in flight or marked uncertain; a resolved record is overwritten.
            if (prefs.contains(key) && !JSONObject(prefs.getString(key, "{}")!!).bool("resolved")) {
                throw IllegalStateException(
                    "Prejšnji izid '${payload.text("action")}' še ni preverjen. Najprej preberite shranjeno stanje; ponovna sprememba ni bila poslana."
                )
            }
            // The payload is copied through its string form, so later edits by the caller do not
            // reach the stored copy; uncertain starts false and resolved is absent.
            val value = JSONObject().put("company", company).put("operator", operator)
                .put("market", market).put("endpoint", endpoint).put("action", payload.text("action"))
                .put("payload", JSONObject(payload.toString())).put("attempt", UUID.randomUUID().toString())
                .put("uncertain", false)
            Record(key, value).also {
                // The id is marked active before the write and removed if commit reports failure,
                // so a failed begin leaves no active id behind.
                Companion.active.add(it.value.text("attempt"))
                if (!prefs.edit().putString(key, value.toString()).commit()) {
                    Companion.active.remove(it.value.text("attempt"))
                    throw IllegalStateException("Poskusa ni mogoče varno shraniti.")
                }
            }
        }

    /**
     * Removing the id from active lets pending list the record again; put sets uncertain on
     * record.value itself before the whole object is stored.
     */
    fun uncertain(record: Record) {
        Companion.active.remove(record.value.text("attempt"))
        check(prefs.edit().putString(record.key, record.value.put("uncertain", true).toString()).commit())
    }
    /**
     * Removes the id from active before the comparison, so it is gone even when the mismatch
     * throws. A missing stored record is not an error, and the remove still runs.
     */
    fun complete(record: Record) = synchronized(Companion.lock) {
        Companion.active.remove(record.value.text("attempt"))
        val current = prefs.getString(record.key, null)?.let(::JSONObject)
        if (current != null && current.text("attempt") != record.value.text("attempt")) {
            throw IllegalStateException("Oznaka poskusa se je spremenila.")
        }
        check(prefs.edit().remove(record.key).commit())
    }

    // Marks the stored attempt as resolved; fails if another attempt has replaced it.
    fun resolve(record: Record) = synchronized(Companion.lock) {
        // Unlike complete, a missing record also fails here.
        val current = prefs.getString(record.key, null)?.let(::JSONObject)
        if (current == null || current.text("attempt") != record.value.text("attempt")) {
            throw IllegalStateException("Preverjeni poskus ni več trenutni.")
        }
        Companion.active.remove(record.value.text("attempt"))
        // resolved is set on record.value itself, and that object replaces the stored one; the
        // record stays until a later begin overwrites it.
        check(prefs.edit().putString(record.key, record.value.put("resolved", true).toString()).commit())
    }

    /**
     * Rebuilds the begin key from the session's org id and lowercased email, and returns the
     * stored payload, or null when there is no session or no record.
     */
    fun draft(session: Session?, market: String, endpoint: String, action: String): JSONObject? =
        if (session == null) null
        else prefs.getString(
            "$market:${session.org.id}:${session.email.lowercase(Locale.ROOT)}:$endpoint:$action", null
        )?.let(::JSONObject)?.getJSONObject("payload")

    fun pending(session: Session?, market: String): List<Record> {
        if (session == null) return emptyList()
        // Scans every entry and skips values that are not strings; keeps records that are not
        // resolved, whose id is not active here, and whose company, operator (ignoring case) and
        // market match. Uncertain records are included.
        return prefs.all.mapNotNull { (key, value) ->
            val result = Record(key, JSONObject(value as? String ?: return@mapNotNull null))
            result.takeIf {
                !it.value.bool("resolved") && it.value.text("attempt") !in Companion.active &&
                    it.company == session.org.id &&
                    it.operator.equals(session.email, ignoreCase = true) && it.market == market
            }
        }
    }
    fun listen(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.registerOnSharedPreferenceChangeListener(listener)
    fun unlisten(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.unregisterOnSharedPreferenceChangeListener(listener)

    companion object {
        private const val PREF = "dir_portal_writes"
        // lock is shared by every instance; active lives only in memory, so after a process
        // restart every unresolved stored record counts as pending.
        private val lock = Any(); private val active = ConcurrentHashMap.newKeySet<String>()
        // True only for the listed endpoint and action pairs; any other endpoint gives false.
        fun guarded(endpoint: String, action: String) = when (endpoint) {
            "service-admin.php" -> action in setOf(
                "saveJob", "createParking", "extendParking", "settleJob", "completeContractJob"
            )
            "invoice-admin.php" -> action in setOf("setRecurrence", "fiscalize", "save", "duplicate", "prepareStorno")
            "production-admin.php" -> action in setOf("saveBom", "saveOrder", "finishOrder", "cancelOrder", "deleteBom")
            "crm-admin.php" -> action in setOf("save", "delete")
            "settings-admin.php" -> action == "save"
            "workspace-admin.php" -> action in setOf("createOrder", "createPass", "assignDevice", "releaseDevice")
            "pricelist-admin.php" -> action in setOf("save", "delete")
            "bank-admin.php" -> action in setOf("fetchMail", "runReconciliation", "setCategory")
            else -> false
        }
        // Checks the response shape per endpoint and action, and require throws
        // IllegalArgumentException on failure. For example, invoice-admin.php "save" passes only
        // with an invoice object whose id is above 0, while setRecurrence passes when recurrence
        // is present as null or an object. Unlisted actions and endpoints pass.
        fun validateAcknowledgement(endpoint: String, action: String, result: JSONObject) {
            val ok = when (endpoint) {
                "invoice-admin.php" -> if (action == "setRecurrence") {
                    result.has("recurrence") && (result.isNull("recurrence") || result.optJSONObject("recurrence") != null)
                } else result.optJSONObject("invoice")?.long("id")?.let { it > 0 } == true
                "service-admin.php" -> when (action) {
                    "createParking" -> result.long("id") > 0; "saveJob" -> result.long("id") > 0
                    "settleJob" -> result.long("invoiceId") > 0; else -> true
                }
                "pricelist-admin.php" -> action == "delete" || result.optJSONObject("item")?.long("id")?.let { it > 0 } == true
                "workspace-admin.php" -> when (action) {
                    "createOrder" -> result.optJSONObject("order")?.long("id")?.let { it > 0 } == true
                    "createPass" -> result.optJSONObject("pass")?.long("id")?.let { it > 0 } == true &&
                        result.text("scanToken").isNotBlank()
                    else -> true
                }
                "production-admin.php" -> when (action) {
                    "saveOrder" -> result.long("id") > 0; "saveBom" -> result.long("id") > 0
                    "finishOrder" -> result.optJSONObject("result") != null
                    "deleteBom" -> result.bool("deleted") || result.bool("archived"); else -> true
                }
                "crm-admin.php" -> action == "delete" || result.optJSONObject("partner")?.long("id")?.let { it > 0 } == true
                "bank-admin.php" -> action != "runReconciliation" || result.optJSONObject("reconciliation") != null
                "settings-admin.php" -> result.optJSONObject("values") != null
                else -> true
            }
            require(ok) { "Manjka veljavna potrditev '$action'. Poskus ostaja shranjen za preverjanje." }
        }
    }
}
