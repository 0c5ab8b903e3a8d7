/*
 * Checks SessionContract.parse against one sign-in envelope. The valid envelope must yield the
 * user id, plan label, edition and workspace grants. Thirteen single changes, each made to a fresh
 * copy, must each make the parse throw.
 */
package com.valmevia.dir.android

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SessionContractTest {
    /**
     * Each call builds a new object, so a change made through one copy never reaches the orgs
     * entry or the active org.
     */
    private fun org() = JSONObject("""{"id":3,"name":"Valmevia d.o.o.","role":"admin","plan":"365"}""")

    /**
     * orgs holds one membership and org is an equal object, which is the starting point every
     * refused case changes.
     */
    private fun envelope() = JSONObject(
        """{"ok":true,"user":{"id":7,"email":"ana@example.com","name":"Ana"},"can":["invoice.read"],
           "plan":{"label":"dIR 365","invoicesUsed":4,"invoicesLimit":100},"level":2,"platformAdmin":false,
           "workspaceEntitlements":[{"key":"taxi","assignedDeviceIds":["d1"],"status":"active"}]}""",
    ).put("orgs", JSONArray().put(org())).put("org", org())

    @Test
    fun readsAValidEnvelope() {
        val session = SessionContract.parse(envelope())
        assertEquals(7L, session.userId)
        assertEquals("dIR 365", session.planLabel)
        assertEquals(DirEdition.ThreeSixtyFive, session.edition)
        assertEquals(listOf(WorkspaceGrant("taxi", setOf("d1"), "active")), session.workspaceGrants)
    }

    @Test
    fun refusesWhatTheContractForbids() {
        // Each change is applied to its own fresh envelope. The case name is the assertion
        // message, so a case that parses names itself, and any Exception counts as a refusal.
        val refused = mapOf<String, JSONObject.() -> Unit>(
            "ok as text" to { put("ok", "true") },
            "user id 0" to { getJSONObject("user").put("id", 0) },
            "blank email" to { getJSONObject("user").put("email", "") },
            "duplicate orgs" to { getJSONArray("orgs").put(org()) },
            "non-text capability" to { getJSONArray("can").put(5) },
            "missing plan key" to { remove("plan") },
            "active org not a membership" to { put("org", org().put("role", "sales")) },
            "unknown role" to { put("orgs", JSONArray().put(org().put("role", "owner"))).put("org", org().put("role", "owner")) },
            "no org but rights" to { put("org", JSONObject.NULL).put("plan", JSONObject.NULL) },
            "no org but grants" to { put("org", JSONObject.NULL).put("plan", JSONObject.NULL).put("can", JSONArray()) },
            "level 4" to { put("level", 4) },
            "platformAdmin as text" to { put("platformAdmin", "false") },
            "device id not text" to { getJSONArray("workspaceEntitlements").getJSONObject(0).put("assignedDeviceIds", JSONArray().put(1)) },
        )
        refused.forEach { (case, change) ->
            assertThrows(case, Exception::class.java) { SessionContract.parse(envelope().apply(change)) }
        }
    }
}
