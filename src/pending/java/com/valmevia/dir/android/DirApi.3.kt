/*
 * Wraps a JSON backend for login, password reset and taxi jobs, metering and payment links,
 * keeping per-market session cookies and a session generation counter in SharedPreferences. Cookie
 * reads and writes go through a key built from the current market, so each market keeps its own
 * session. Login and whoAmI both record the returned account email under "actor_email", and the
 * taxi calls all post an "action" to "service-admin.php".
 */
package com.valmevia.dir.android

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

class DirApi(private val preferences: SharedPreferences) {

    fun getSessionCookie(): String? {
        // A stored value under the market key takes priority over any legacy migration.
        val localKey = cookieKey()
        preferences.getString(localKey, null)?.let { return it }
        // For the SI market, move the old unprefixed key to the market key and remove the old one.
        if (getMarket().countryCode == "SI") {
            preferences.getString("cookie", null)?.let {
                preferences.edit().putString(localKey, it).remove("cookie").apply()
                return it
            }
        }
        return null
    }

    private fun setSessionCookie(value: String?) {
        val editor = preferences.edit()
        val key = cookieKey()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        // Bump the session generation whenever the stored cookie changes.
        if (value != getSessionCookie()) editor.putLong("session_generation", preferences.getLong("session_generation", 0L) + 1L)
        editor.apply()
    }

    /**
     * For market "SI" this yields "cookie_si"; Locale.ROOT keeps the lowercasing independent of
     * the device language.
     */
    private fun cookieKey(): String = "cookie_${getMarket().countryCode.lowercase(Locale.ROOT)}"

    suspend fun login(email: String, password: String): Session = withContext(Dispatchers.IO) {
        // The generation is applied before the request, so even a failed login attempt changes it.
        preferences.edit().putLong("session_generation", preferences.getLong("session_generation", 0L) + 1L).apply()
        call("auth-api.php", JSONObject().put("action", "login").put("email", email).put("password", password))
        whoAmISync().also { preferences.edit().putString("actor_email", it.email).apply() }
    }

    suspend fun taxiBootstrap(): TaxiPortalBootstrap = businessIo {
        val data = call("service-admin.php", JSONObject().put("action", "bootstrap"))
        TaxiPortalBootstrap(
            jobs = data.optJSONArray("jobs")?.let { objects(it) }.orEmpty().filter { it.text("serviceKind") == "taxi" }.map { it.toTaxiPortalJob() },
            rates = data.optJSONArray("rates")?.let { objects(it) }.orEmpty().filter { it.text("serviceKind") == "taxi" }.map { it.toTaxiPortalRate() }
        )
    }

    suspend fun createTaxiJob(passenger: String, pickup: String, destination: String, rateId: Long, plannedDistanceMetres: Long = 0L): Long = businessIo {
        val response = call("service-admin.php", JSONObject()
            .put("action", "saveJob").put("serviceKind", "taxi")
            .put("customerName", passenger).put("pickup", pickup).put("dropoff", destination)
            .put("rateId", rateId).put("plannedDistanceM", plannedDistanceMetres.coerceAtLeast(0)))
        response.long("id")
    }

    suspend fun taxiMeterStart(jobId: Long) = businessIo {
        call("service-admin.php", JSONObject().put("action", "meterStart").put("jobId", jobId))
        Unit
    }

    suspend fun taxiMeterUpdate(jobId: Long, elapsedSeconds: Long, distanceMetres: Long, waitingSeconds: Long, eventId: String, stop: Boolean = false): TaxiPortalMeterResult = businessIo {
        val data = call("service-admin.php", JSONObject()
            .put("action", if (stop) "meterStop" else "meterUpdate")
            .put("jobId", jobId).put("elapsedSeconds", elapsedSeconds.coerceAtLeast(0))
            .put("distanceM", distanceMetres.coerceAtLeast(0)).put("waitingSeconds", waitingSeconds.coerceAtLeast(0))
            .put("eventId", eventId.take(100)))
        // A response without a payment object yields an empty URL rather than null.
        TaxiPortalMeterResult(data.long("fareCents"), data.optJSONObject("payment")?.text("publicUrl").orEmpty())
    }

    suspend fun taxiPaymentLink(jobId: Long): String = businessIo {
        val data = call("service-admin.php", JSONObject().put("action", "paymentLink").put("kind", "job").put("id", jobId))
        data.optJSONObject("payment")?.text("publicUrl").orEmpty()
    }

    suspend fun requestPasswordReset(email: String): String = businessIo {
        call("auth-api.php", JSONObject().put("action", "forgotPassword").put("email", email)).text("message")
    }

    /**
     * The email is written after businessIo returns, in the caller's context rather than inside
     * the block.
     */
    suspend fun whoAmI(): Session = businessIo { whoAmISync() }.also { preferences.edit().putString("actor_email", it.email).apply() }

}
