/*
 * The job of ScanReceivedTest that isn't reliable yet: discarding a classification draft (through
 * the "Discard" dialog) and reloading the history. Once in a full-class run it waited 20 s for
 * "Osveži zgodovino" to be enabled, and once the tests after it did not get idle; it goes back
 * into the class in src/test when that is understood.
 */
package com.valmevia.dir.android

class ScanReceivedTest {
    @Test
    fun discardsADraftAndReloadsTheHistory() {
        val invoice = received("Elektro Vrhnika d.o.o.", "E-5", "2025-03-02", 10_000)
        signIn()
        openPage("Prejeti računi")
        click("Pregledaj in potrdi")
        pick("Nerazvrščeno", "Strošek")
        type("Opombe", "Napačen osnutek")
        click("Zavrzi osnutek")
        waitFor("Zavrzi osnutek razvrstitve?")
        rule.onNodeWithText("Discard").performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Napačen osnutek")).fetchSemanticsNodes().isEmpty() }
        waitFor("Nerazvrščeno")
        // Meanwhile someone else classifies the invoice on the portal.
        synchronized(portal.state) {
            invoice.put("classification_history", JSONArray().put(JSONObject().put("revision", 2).put("created_at", "2025-03-03T10:00:00+01:00").put("note", "Razvrstil računovodja")))
        }
        click("Osveži zgodovino")
        scrollTo("Razvrstil računovodja")
    }
}
