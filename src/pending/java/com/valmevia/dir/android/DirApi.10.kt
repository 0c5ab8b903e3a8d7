/*
 * Sends JSON POST requests to the server's PHP endpoints and returns the parsed reply, refusing to
 * send or accept a reply when the selected company or session has changed since the request was
 * prepared. Thread-local company, session and scope values are set per request on the calling
 * thread, and `call` compares them with the stored `expected_org` preference and session cookie
 * before sending and again after the reply. Guarded write actions are recorded in a journal before
 * the body is sent and later marked complete or uncertain depending on how the request ended.
 */
package com.valmevia.dir.android

import android.content.SharedPreferences
import org.json.JSONObject

class DirApi(
    private val preferences: SharedPreferences,
    private val fixture: ((String, JSONObject) -> JSONObject)? = null,
) {
    /**
     * Journal of guarded writes: each one is begun before sending and then completed or marked
     * uncertain.
     */
    private val writes = PortalWriteJournal()

    /** The company this request was prepared for; checked before sending and again after the reply. */
    private val requestCompany = ThreadLocal<Long?>()
    /**
     * Session captured alongside requestCompany; it must still equal the stored session cookie
     * both before sending and after the reply.
     */
    private val requestSession = ThreadLocal<String?>()
    /** Set while a scoped operation runs; such requests send the session captured in [requestSession]. */
    private val requestScope = ThreadLocal<RequestScope?>()

    /**
     * Sends a POST request to the server, checks the company and session it was made under, journals
     * guarded writes, reads the reply and maps failures to [ApiException].
     */
    private fun call(endpoint: String, body: JSONObject, expectedCompanyId: Long?, readTimeoutMs: Int): JSONObject {
        if (fixture != null) {
            error("Test transport is debug-only.")
        }

        val conn = connection("${getBaseUrl()}/api/$endpoint")
        var journalEntry: PortalWriteJournal.Record? = null
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = readTimeoutMs
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "dIR-Android")
            val requestAction = text(body, "action")
            // These auth actions skip the company and session checks and send a null company id.
            val authAction = endpoint == "auth-api.php" && requestAction in setOf(
                "login",
                "whoami",
                "switchOrg",
                "logout",
                "forgotPassword",
                "changePassword",
            )
            verifyScope()
            if (!authAction) {
                if (requestCompany.get() == null) {
                    throw ApiException(403, "no_org", "Najprej izberite podjetje.")
                }
                // Refuse to send if the selected company or the session changed since the request was prepared.
                val currentSavedOrg = preferences.getLong("expected_org", 0L).takeIf { it > 0L }
                if (requestCompany.get() != currentSavedOrg ||
                    requestSession.get() != getSessionCookie()
                ) {
                    throw ApiException(
                        409,
                        "request_obsolete",
                        "Podjetje ali prijava se je spremenila. Zahteva ni bila poslana."
                    )
                }
            }
            // An explicit company id takes precedence: with expectedCompanyId null and
            // requestCompany 42, the header gets 42.
            val actingCompanyId = if (authAction) null else expectedCompanyId ?: requestCompany.get()
            companyHeader(conn, actingCompanyId)
            // Scoped requests send the session captured when they were prepared; others send the stored one.
            val sessionHeader = if (requestScope.get() != null) requestSession.get() else getSessionCookie()
            if (sessionHeader != null) conn.setRequestProperty("Cookie", sessionHeader)
            if (PortalWriteJournal.guarded(endpoint, requestAction)) {
                // Begun before the body is written, so a send that fails partway still leaves a
                // record to resolve; company 0 stands for none.
                journalEntry = writes.begin(
                    requestCompany.get() ?: 0L,
                    preferences.getString("actor_email", "") ?: "",
                    market.countryCode,
                    endpoint,
                    body
                )
            }
            conn.outputStream.writer(Charsets.UTF_8).buffered().use { it.write(body.toString()) }

            verifyScope()
            // Only the first dir_session cookie is kept, without its attributes, and it is stored
            // only after a successful login.
            val cookie = conn.headerFields["Set-Cookie"]?.firstOrNull { it.startsWith("dir_session=") }
                ?.substringBefore(';')
            verifyScope()
            val status = conn.responseCode
            // A missing error stream gives an empty body, which fails to parse and becomes
            // invalid_response.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.reader(Charsets.UTF_8)?.buffered()?.use { it.readText() }.orEmpty()
            verifyScope()
            val parsed = runCatching { JSONObject(raw) }.getOrNull()
                ?: throw ApiException(status, "invalid_response", "Strežnik je vrnil neveljaven odgovor.")
            if (status !in 200..299 || !parsed.optBoolean("ok", false)) {
                // A 401 clears the stored session before the error is thrown.
                if (status == 401) invalidateSession()
                val message = text(parsed, "message").ifBlank { "Zahteva ni uspela (${status})." }
                throw ApiException(status, text(parsed, "error"), message)
            }
            if (endpoint == "auth-api.php" && text(body, "action") == "login" && cookie != null) {
                setSessionCookie(cookie)
            }
            // The server may already have applied the request here, so an obsolete result is
            // reported as 409 and the journal entry becomes uncertain.
            if (!authAction) {
                val completionCompanyId = requestCompany.get()
                val completionSavedOrg = preferences.getLong("expected_org", 0L).takeIf { it > 0L }
                if (completionCompanyId != completionSavedOrg || requestSession.get() != getSessionCookie()) {
                    throw ApiException(
                        409,
                        "request_obsolete",
                        "Podjetje se je med zahtevo spremenilo."
                    )
                }
            }
            // A journaled write is completed only after the reply acknowledges it.
            if (journalEntry != null) PortalWriteJournal.validateAcknowledgement(endpoint, requestAction, parsed)
            journalEntry?.let(writes::complete)
            return parsed
        } catch (error: ApiException) {
            journalEntry?.let {
                // A 4xx other than these codes means the server refused the write, so the entry is
                // complete. A 500, invalid_response or request_obsolete leaves the outcome
                // unknown, so the entry is marked uncertain.
                if (error.status in 400..499 && error.code !in setOf("invalid_response", "request_obsolete")) writes.complete(it) else writes.uncertain(it)
            }
            throw error
        } catch (error: Exception) {
            journalEntry?.let(writes::uncertain)
            // Any other failure, such as an I/O error, becomes status 0 with code network.
            throw ApiException(0, "network", "Povezava z dIR 365 ni uspela: ${error.message.orEmpty()}")
        } finally {
            // Runs on every path, including early throws before the body is sent.
            conn.disconnect()
        }
    }
}
