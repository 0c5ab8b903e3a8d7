/*
 * Exercises the checks IntakeContract and LocalOriginalContract make on hand-built JSON. For
 * IntakeContract, it covers which server drafts received and classify accept, and how a
 * classification acknowledgement must show the next revision along with the classes and group that
 * were sent. For LocalOriginalContract, it covers what a payload built from a reviewed local
 * record refuses, and how accepted replies and read-backs catch a revision that moved. The helpers
 * draft, record and invoice build a valid baseline that each case alters in one place. Each
 * refusal is a name mapped to an input or call, and the name goes to assertThrows as its message,
 * so a failing case names itself.
 */
package com.valmevia.dir.android

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class IntakeContractTest {
    /**
     * Both ids are lower case; the uppercase cases below expect their uppercase forms to be
     * refused.
     */
    private val id = "2f1c6a0e-6b7d-4c1e-9a53-0d6f1b2c3d4e"
    private val installation = "9b2e4c1a-1d3f-4a5b-8c7d-6e5f4a3b2c1d"

    /**
     * By default the draft belongs to org 3, is at revision 2 and has two empty lines with two
     * unclassified entries, one per line. The case "one class for two lines" breaks that
     * one-to-one count.
     */
    private fun draft(revision: Int = 2, classes: List<String> = listOf("unclassified", "unclassified")) = JSONObject()
        .put("public_id", id).put("org_id", 3).put("status", "draft").put("classification_revision", revision)
        .put("candidate", JSONObject().put("document_type", "invoice").put("gross_cents", 12200)
            .put("lines", JSONArray().put(JSONObject()).put(JSONObject())))
        .put("line_classifications", JSONArray(classes)).put("attachments", JSONArray())

    @Test
    fun classificationAckNeedsTheNextRevisionAndTheSentClasses() {
        // received accepts the draft only for org 3 and this id, and classify builds the request
        // from it. Its expected_revision is the draft's current revision, 2.
        val sent = IntakeContract.classify(IntakeContract.received(JSONObject().put("invoice", draft()), 3, id), listOf("expense", "expense"), "Pregledano", "operating")
        assertEquals(2L, sent.getLong("expected_revision"))
        // Builds a server acknowledgement at a given revision, with the changed flag, the stored
        // classes and the expense group.
        fun ack(revision: Int, changed: Boolean, classes: List<String> = listOf("expense", "expense"), group: String = "operating") =
            JSONObject().put("changed", changed).put("invoice", draft(revision, classes).put("expense_group", group))
        // An accepted acknowledgement is one step past the sent revision (2 + 1 = 3), says
        // changed, and stores exactly the sent classes and group.
        assertEquals(3L, IntakeContract.classificationAck(ack(3, true), 3, sent).getLong("classification_revision"))
        // Each case breaks one of those rules. Revision 2 did not move, revision 4 skipped a step,
        // changed is false though the revision moved to 3, a line is stored as stock, or the group
        // is empty.
        val refused = mapOf(
            "server did not move" to ack(2, true),
            "another write in between" to ack(4, true),
            "unchanged yet moved" to ack(3, false),
            "other classes stored" to ack(3, true, listOf("expense", "stock")),
            "expense group dropped" to ack(3, true, group = ""),
        )
        refused.forEach { (case, root) -> assertThrows(case, Exception::class.java) { IntakeContract.classificationAck(root, 3, sent) } }
    }

    @Test
    fun receivedAndClassifyRefuseWhatDoesNotBelong() {
        val refused = mapOf<String, () -> Unit>(
            "other company" to { IntakeContract.received(JSONObject().put("invoice", draft()), 4, id) },
            "uppercase id" to { IntakeContract.received(JSONObject().put("invoice", draft().put("public_id", id.uppercase())), 3, id.uppercase()) },
            "already posted" to { IntakeContract.received(JSONObject().put("invoice", draft().put("status", "posted")), 3, id) },
            "one class for two lines" to { IntakeContract.received(JSONObject().put("invoice", draft(classes = listOf("expense"))), 3, id) },
            "mixed is no line class" to { IntakeContract.received(JSONObject().put("invoice", draft(classes = listOf("mixed", "expense"))), 3, id) },
            "paid without payments" to { IntakeContract.received(JSONObject().put("invoice", draft().put("payment", JSONObject().put("state", "paid")
                .put("paid_cents", 12200).put("open_cents", 0).put("entries", JSONArray()))), 3, id) },
            "note with a line break" to { IntakeContract.classify(draft(), listOf("expense", "expense"), "prva\nvrstica") },
            "operating with stock" to { IntakeContract.classify(draft(), listOf("expense", "stock"), "Pregledano", "operating") },
        )
        refused.forEach { (case, call) -> assertThrows(case, Exception::class.java) { call() } }
    }

    /**
     * A reviewed record holding the extracted data and a 64-character original_sha256 value; cases
     * switch reviewed off or swap in an altered invoice.
     */
    private fun record(data: JSONObject = invoice()) = JSONObject().put("id", "5d7e9f10-2a3b-4c5d-8e9f-0a1b2c3d4e5f")
        .put("reviewed", true).put("original_sha256", "a".repeat(64)).put("data", data)

    /**
     * A baseline that adds up: the header totals 10000 + 2200 = 12200 cents, matching the single
     * line at 2200 basis points. The supplier name has surrounding spaces, the quantity uses a
     * decimal comma, and due_date and iban are empty.
     */
    private fun invoice() = JSONObject(
        """{"document_type":"invoice","supplier_name":" Dobavitelj d.o.o. ","supplier_tax_id":"SI12345678","buyer_tax_id":"87654321",
           "invoice_number":"R-1","issue_date":"2026-03-01","due_date":"","currency":"EUR","iban":"","payment_reference":"",
           "evidence_text":"Račun R-1","net_cents":10000,"vat_cents":2200,"gross_cents":12200,"lines":[{"description":"Svetovanje",
           "quantity":"1,50","unit":"h","evidence":"1,5 h","net_cents":10000,"vat_cents":2200,"gross_cents":12200,"vat_rate_basis_points":2200}]}""",
    )

    /**
     * Builds the payload for org 3 and this installation, with one VAT class, standard, for the
     * single line.
     */
    private fun payload() = LocalOriginalContract.payload(record(), 3, installation, listOf("standard"), "Pregledano s sliko", true)

    @Test
    fun localOriginalPayloadRefusesWhatV1WouldLoseOrMisstate() {
        // The candidate holds normalised values: the supplier name trimmed, the quantity "1,50" as
        // "1.5", and the empty due_date left out instead of sent empty.
        val candidate = payload().getJSONObject("candidate")
        assertEquals("Dobavitelj d.o.o.", candidate.getString("supplier_name"))
        assertEquals("1.5", candidate.getJSONArray("lines").getJSONObject(0).getString("quantity"))
        assertTrue(!candidate.has("due_date"))
        // A non-empty iban is refused rather than sent, and the error names the field.
        val lost = assertThrows(IllegalArgumentException::class.java) {
            LocalOriginalContract.payload(record(invoice().put("iban", "SI56020100012345678")), 3, installation, listOf("standard"), "Pregledano", true)
        }
        assertTrue(lost.message!!.contains("iban"))
        // The cases refuse an unreviewed record, an uppercase installation id, a zero-rate class
        // on a 22 % line, two classes for one line, and a gross of 12201 where net plus VAT is
        // 12200.
        val refused = mapOf<String, () -> Unit>(
            "not reviewed" to { LocalOriginalContract.payload(record().put("reviewed", false), 3, installation, listOf("standard"), "Pregledano", true) },
            "uppercase installation" to { LocalOriginalContract.payload(record(), 3, installation.uppercase(), listOf("standard"), "Pregledano", true) },
            "zero rate class on 22 %" to { LocalOriginalContract.payload(record(), 3, installation, listOf("zero"), "Pregledano", true) },
            "one class too many" to { LocalOriginalContract.payload(record(), 3, installation, listOf("standard", "standard"), "Pregledano", true) },
            "totals off" to { LocalOriginalContract.payload(record(invoice().put("gross_cents", 12201)), 3, installation, listOf("standard"), "Pregledano", true) },
        )
        refused.forEach { (case, call) -> assertThrows(case, IllegalArgumentException::class.java) { call() } }
    }

    @Test
    fun acceptedAndReadbackCatchRevisionConflicts() {
        val sent = payload()
        fun reply(revision: Int) = JSONObject().put("accepted", JSONObject().put("id", id).put("source_kind", "local_original")
            .put("original_verified", false).put("original_on_server", false).put("purchase_posting_allowed", false)
            .put("original_sha256", "a".repeat(64)).put("accepted_source_revision", revision))
        // Creates the receipt for the first submission, accepted at source revision 1.
        val receipt = LocalOriginalContract.accepted(reply(1), sent)
        // The revise request is a copy of sent made through toString, so sent stays untouched. It
        // expects revision 3, so only an accepted revision of 3 + 1 = 4 passes and 3 is refused.
        val revise = JSONObject(sent.toString()).put("action", "revise").put("id", id).put("expected_source_revision", 3)
        assertEquals(4L, LocalOriginalContract.accepted(reply(4), revise).getLong("accepted_source_revision"))
        assertThrows(IllegalArgumentException::class.java) { LocalOriginalContract.accepted(reply(3), revise) }
        // A local original that the reply claims is verified is refused as a misstatement.
        assertThrows(IllegalArgumentException::class.java) { LocalOriginalContract.accepted(reply(1).apply { getJSONObject("accepted").put("original_verified", true) }, sent) }

        // Builds the server's read-back of the imported invoice. The candidate is copied from what
        // was sent, with supplier_tax_id set to 12345678 and a draft status added, and change then
        // alters the copy. The origin carries the installation id, the local original id and the
        // hash.
        fun readback(revision: Int, change: JSONObject.() -> Unit = {}) = JSONObject()
            .put("invoice", JSONObject().put("org_id", 3).put("public_id", id).put("source_kind", "local_original").put("source_revision", revision)
                .put("candidate", JSONObject(sent.getJSONObject("candidate").toString()).put("supplier_tax_id", "12345678").put("status", "draft").apply(change)))
            .put("origin", JSONObject().put("installation_id", installation).put("local_original_id", sent.getString("local_original_id"))
                .put("original_sha256", sent.getString("original_sha256")))
        // With these settings, a read-back at the receipt's revision passes.
        LocalOriginalContract.verifyReadback(readback(1), receipt, sent)
        // A read-back at revision 2 against a receipt for revision 1 is refused with the message
        // that the server's version has changed.
        val moved = assertThrows(IllegalArgumentException::class.java) { LocalOriginalContract.verifyReadback(readback(2), receipt, sent) }
        assertEquals("Različica na strežniku se je spremenila; uvoz zahteva pregled.", moved.message)
        assertThrows(IllegalArgumentException::class.java) {
            // One cent less on the line's net amount is enough for the read-back to be refused.
            LocalOriginalContract.verifyReadback(readback(1) { getJSONArray("lines").getJSONObject(0).put("net_cents", 9999) }, receipt, sent)
        }
    }
}
