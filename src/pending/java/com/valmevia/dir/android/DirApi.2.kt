/*
 * Runs business requests against one selected company and session, and persists which company and
 * market are selected. Each public suspend call goes through businessIo, which captures a
 * RequestScope from preferences and the session cookie, pins it to thread-locals for the
 * coroutine, and checks it again before and after the work. companyHeader then refuses to send a
 * request if the company or login changed in the meantime. Recovery methods compare a pending
 * intake record with server state to decide whether an interrupted write landed, and only then
 * complete or allow discarding it.
 */
package com.valmevia.dir.android

import android.content.SharedPreferences
import java.io.File
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DirApi(
    private val preferences: SharedPreferences,
    private val pinnedCompany: Long?,
    private val intake: IntakeStore,
) {
    /**
     * These thread-locals are carried through coroutines by businessIo's context elements, so they
     * are set only while a businessIo block runs.
     */
    private val requestCompany = ThreadLocal<Long?>()
    private val requestSession = ThreadLocal<String?>()
    private val requestScope = ThreadLocal<RequestScope?>()

    suspend fun intakeWrite(
        s: Session,
        bank: Boolean,
        payload: JSONObject,
        retry: Boolean = false,
    ): JSONObject = businessIo { intakeWrite(s, bank, payload, this, retry) }

    suspend fun recoverIntake(s: Session, bank: Boolean): JSONObject =
        businessIo { recoverIntake(s, bank, this) }

    suspend fun discardIntakeAfterReview(
        s: Session,
        bank: Boolean,
    ) = businessIo {
        // The nested recoverIntake call reuses the scope captured here, because businessIo takes
        // an existing requestScope before building a new one.
        verifyIntakeActor(s, bank)
        val kind = if (bank) "statement" else "classification"
        val pending = requireNotNull(intake.pending(s, market.countryCode, kind))
        val state = recoverIntake(s, bank)
        // Discarding needs recovery to report "conflict"; any other state rejects the discard and
        // keeps the pending record.
        require(
            state.text(
                "state",
            ) == "conflict",
        ) { "Najprej preverite izid; nerešenega poskusa ni mogoče zavreči." }
        intake.complete(s, market.countryCode, kind, pending)
        Unit
    }

    private fun verifyReceivedWorkflow(s: Session, action: String, write: Boolean) {
        // Reconciliation skips the generic write check, but the check further down requires
        // bank.read, plus bank.write when writing.
        verifyIntakeActor(s, bank = false, write = write && action != "reconcileTransaction")
        val current = whoAmISync()
        SessionContract.requireActor(s, current)
        require(current.org.id == s.org.id)
        require(action != "receivedRuleSave" || !write || current.capabilities.contains("settings.write")) {
            "Pravilo zahteva pravico urejanja nastavitev."
        }
        require(
            action != "reconcileTransaction" || (
                current.capabilities.contains("bank.read") &&
                    (!write || current.capabilities.contains("bank.write"))
                ),
        ) {
            "Povezava zahteva pravice za banko."
        }
        verifyScope()
    }

    private fun workflowDocument(s: Session, id: String): JSONObject =
        IntakeContract.received(
            call(
                "received-invoice-admin.php",
                JSONObject().put("action", "receivedGet").put("id", id),
            ),
            s.org.id,
            id,
        )

    suspend fun receivedWorkflowWrite(
        s: Session,
        payload: JSONObject,
        retry: Boolean = false,
    ): JSONObject = businessIo { receivedWorkflowWrite(s, payload, this, retry) }

    suspend fun recoverReceivedWorkflow(s: Session): JSONObject = businessIo {
        // The verification runs both before and after the server reads, so a scope change during
        // recovery throws instead of completing the record.
        val pending = requireNotNull(pendingIntake(s, "received-workflow"))
        val action = pending.getString("action")
        verifyReceivedWorkflow(s, action, false)
        val id = pending.getString("id")
        val document = workflowDocument(s, id)
        val reconciliation = action == "reconcileTransaction"
        var state: String
        if (reconciliation) {
            val transaction = call(
                "bank-admin.php",
                JSONObject().put("action", "transactionDetail").put("transactionId", pending.getLong("transactionId")),
            )
            val payment = document.getJSONObject("payment").getJSONArray("entries").objects().filter {
                it.long("transaction_id") == pending.long("transactionId")
            }
            // The document matches only with exactly one payment entry for this transaction whose
            // amount_cents equals the first pending allocation's amountCents.
            val document_match = payment.size == 1 && IntakeContract.integer(payment[0], "amount_cents", 1L) ==
                pending.getJSONArray("allocations").getJSONObject(0).getLong("amountCents")
            val transaction_match = ReceivedWorkflow.allocationMatches(transaction, pending) && document_match
            // Without any allocation on the transaction the attempt never reached the server.
            state = if (!transaction_match) {
                if (transaction.getJSONArray("allocations").length() == 0) "unchanged" else "conflict"
            } else {
                "committed"
            }
        } else {
            val current = ReceivedWorkflow.revision(document, action)
            val expected = pending.getLong("expected_revision")
            // The write is committed when the document moved by at most one revision and holds the pending values.
            val committed = expected <= current &&
                current <= expected + 1 &&
                ReceivedWorkflow.matches(document, pending) &&
                (action != "receivedRuleSave" || current == expected + 1)
            // For example, with expected 5: current 6 and matching values gives committed; current
            // 5 and matching values gives committed unless the action is receivedRuleSave; current
            // 5 otherwise gives unchanged; 4 or 7 gives conflict.
            state = if (committed) "committed" else if (current == expected) "unchanged" else "conflict"
        }
        verifyReceivedWorkflow(s, action, false)
        // Only a committed write removes the pending record; unchanged and conflict leave it for
        // retry or discard.
        if (state == "committed") {
            intake.complete(s, market.countryCode, "received-workflow", pending)
        }
        JSONObject().put("state", state).put("invoice", document)
    }

    suspend fun discardReceivedWorkflow(s: Session) = businessIo {
        val pending = requireNotNull(pendingIntake(s, "received-workflow"))
        val state = recoverReceivedWorkflow(s).text("state")
        // A committed attempt was already completed by recovery, so only unchanged or conflict may
        // be discarded here.
        require(state == "unchanged" || state == "conflict")
        intake.complete(s, market.countryCode, "received-workflow", pending)
        Unit
    }

    /**
     * Null is stored as 0, which currentScope and companyHeader read back as no company, because
     * they keep only positive ids.
     */
    fun bindCompany(id: Long?) {
        val p = preferences
        p.edit().putLong("expected_org", id ?: 0).apply()
    }

    private fun currentScope(): RequestScope {
        val p = preferences
        return RequestScope(
            p.getLong("expected_org", 0).takeIf { it > 0 },
            sessionCookie,
            p.getString("actor_email", "") ?: "",
            market.countryCode,
            p.getLong("session_generation", 0),
        )
    }

    fun verifyScope() {
        // Outside businessIo no scope is bound, so this check does nothing.
        requestScope.get()?.verify(currentScope())
    }

    fun invalidateSession() {
        verifyScope()
        sessionCookie = null
    }

    private suspend fun <T : Any> businessIo(block: suspend () -> T): T {
        // A nested call inherits the outer scope instead of re-reading preferences mid-request.
        val scope = requestScope.get() ?: currentScope()
        return withContext(
            Dispatchers.IO +
                requestCompany.asContextElement(pinnedCompany ?: scope.company) +
                requestSession.asContextElement(scope.cookie) +
                requestScope.asContextElement(scope),
        ) {
            verifyScope()
            // An exception from block passes through unchanged; the catch below handles only a
            // failed second verification.
            val value = block()
            try {
                verifyScope()
                value
            } catch (e: Exception) {
                // A file produced under an outdated scope is not handed out.
                when (value) {
                    is File -> value.delete()
                    is ExportDocument -> value.file.delete()
                }
                throw e
            }
        }
    }

    private fun companyHeader(c: HttpURLConnection, company: Long? = requestCompany.get()) {
        verifyScope()
        // Inside a scoped request, only auth-api.php may go out without a company; everything else
        // gets 403 no_org.
        if (requestScope.get() != null && company == null && c.url.path.substringAfterLast('/') != "auth-api.php") {
            throw ApiException(403, "no_org", "Najprej izberite podjetje.")
        }
        company?.let {
            val expected = preferences.getLong("expected_org", 0).takeIf { it > 0 }
            // Both the stored company and the current cookie must still equal the values captured
            // for this request, otherwise it fails with 409 before sending.
            if (it != expected || requestSession.get() != sessionCookie) {
                throw ApiException(
                    409,
                    "request_obsolete",
                    "Podjetje ali prijava se je spremenila. Zahteva ni bila poslana.",
                )
            }
        }
        // Redirects are not followed, so the org header is not sent to another URL automatically.
        c.instanceFollowRedirects = false
        company?.let { c.setRequestProperty("X-Dir-Org", it.toString()) }
    }

    fun selectMarket(value: DirMarket) {
        // An unavailable market is rejected before anything is written, so the stored country
        // stays unchanged.
        require(value.available) { "Ta država še ni na voljo." }
        preferences.edit().putString("market_country", value.countryCode).apply()
    }
}
