/*
 * Builds and checks JSON request bodies for received supplier invoices: list queries,
 * payment-detail saves, supplier rule saves and transaction allocations. Each builder checks its
 * inputs and the document d with require, so bad input throws IllegalArgumentException before any
 * payload is built. Save payloads carry an expected revision or source hash. revision, matches and
 * allocationMatches later compare a server document with a sent payload. validatePayment
 * recomputes a payment summary from its entries and rejects any disagreement.
 */
package com.valmevia.dir.android

import java.time.LocalDate
import java.util.UUID
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object ReceivedWorkflow {
    const val KIND = "received-workflow"
    /**
     * UUID.fromString also accepts uppercase and other non-canonical forms, so re-rendering and
     * comparing only lets through the lowercase canonical text.
     */
    fun uuid(id:String){require(UUID.fromString(id).toString()==id){"Neveljavna povezava računa."}}
    /**
     * Length is counted in code points, so a surrogate pair counts as one character. Blank text,
     * characters below space and DEL are rejected.
     */
    fun note(value:String){require(value.isNotBlank()&&value.codePointCount(0,value.length)<=1000&&value.none{it<' '||it=='\u007f'}){"Vnesite razlog spremembe (do 1000 znakov)."}}

    fun query(search:String,classification:String,from:String,to:String,sort:String,limit:Int,cursor:String?=null):JSONObject{
        require(sort in setOf("date_desc","date_asc")&&limit in 1..100&&search.length<=200)
        // Each non-empty date must parse as an ISO date and print back exactly the same.
        listOf(from,to).filter{it.isNotEmpty()}.forEach{require(runCatching{LocalDate.parse(it).toString()}.getOrNull()==it){"Datum mora biti LLLL-MM-DD."}}
        // Plain string comparison works here because zero-padded ISO dates sort in calendar order.
        require(from.isBlank()||to.isBlank()||from<=to){"Začetni datum je po končnem."}
        return JSONObject().put("sort",sort).put("limit",limit).apply{
            // The 200-character limit is checked before trimming, but the trimmed text is what
            // gets sent.
            if(search.isNotBlank())put("search",search.trim())
            // The classification must be a known purpose or "mixed". An empty value leaves the
            // filter out.
            if(classification.isNotEmpty()){require(classification in IntakeContract.purposes||classification=="mixed");put("classification",classification)}
            if(from.isNotEmpty())put("date_from",from)
            if(to.isNotEmpty())put("date_to",to)
            // A null cursor means the first page. A given cursor must be non-blank and at most
            // 1000 characters.
            cursor?.let{require(it.isNotBlank()&&it.length<=1000);put("cursor",it)}
        }
    }

    // Only a verified original invoice with a positive total whose source file is among the attachments can be paid.
    fun paymentEligible(d:JSONObject):Boolean=d.text("source_kind")=="verified_original"&&
        (d.getJSONObject("candidate").let { it.text("document_type")=="invoice"&&IntakeContract.integer(it,"gross_cents",1)>0L}&&
            d.getJSONArray("attachments").objects().any { it.text("sha256")==d.text("source_sha256") })

    /**
     * The IBAN is uppercased and stripped of whitespace before validation, so "ab 12" is checked
     * and sent as "AB12". A blank due date becomes JSON null.
     */
    fun paymentSave(d:JSONObject,iban:String,reference:String,due:String,confirmed:Boolean,reason:String):JSONObject{
        require(paymentEligible(d)&&confirmed){"Preglejte preverjeni izvirnik na strežniku."}
        note(reason)
        val clean=iban.uppercase().filterNot(Char::isWhitespace)
        require(PaymentQrPolicy.validIban(clean)){"Vnesite veljaven IBAN."}
        require(reference.length<=140&&reference.none{it<' '||it=='\u007f'})
        if(due.isNotBlank())require(LocalDate.parse(due).toString()==due)
        return JSONObject().put("action","receivedPaymentSave").put("id",d.getString("public_id"))
            .put("expected_revision",IntakeContract.integer(d.getJSONObject("payment_details"),"revision"))
            .put("expected_source_sha256",d.getString("source_sha256")).put("iban",clean)
            .put("reference",reference.trim()).put("due_date",if(due.isBlank())JSONObject.NULL else due)
            .put("confirmed_from_original",true).put("note",reason)
    }

    /**
     * The operating expense group is allowed only with the expense category. With no supplier_rule
     * yet, the expected revision is 0.
     */
    fun ruleSave(d:JSONObject,category:String,operating:Boolean,enabled:Boolean,apply:Boolean,reason:String):JSONObject{
        require(category in setOf("expense","stock","material"));require(!operating||category=="expense");note(reason)
        return JSONObject().put("action","receivedRuleSave").put("id",d.getString("public_id"))
            .put("expected_revision",d.optJSONObject("supplier_rule")?.let{IntakeContract.integer(it,"revision")} ?: 0L)
            .put("classification",category).put("expense_group",if(operating)"operating" else "")
            .put("enabled",enabled).put("apply_existing",apply).put("note",reason)
    }

    /**
     * The amount must be between 1 and open_cents inclusive. For example, with 5000 open, 5000
     * passes and 5001 throws. The payload holds exactly one allocation to this invoice.
     */
    fun allocation(d:JSONObject,transaction:Long,amount:Long,reason:String):JSONObject{
        require(paymentEligible(d)&&transaction>0&&amount>0&&amount<=IntakeContract.integer(d.getJSONObject("payment"),"open_cents"))
        note(reason)
        return JSONObject().put("action","reconcileTransaction").put("id",d.getString("public_id"))
            .put("expected_source_sha256",d.getString("source_sha256"))
            .put("expected_currency",d.getJSONObject("candidate").getString("currency"))
            .put("transactionId",transaction).put("note",reason)
            .put("allocations",JSONArray().put(JSONObject().put("targetType","supplier_invoice")
                .put("targetId",d.getString("public_id")).put("amountCents",amount)))
    }
    /**
     * Returns the same revision values that paymentSave and ruleSave send. Any other action throws
     * IllegalStateException through error.
     */
    fun revision(d:JSONObject,action:String)=when(action){
        "receivedPaymentSave"->IntakeContract.integer(d.getJSONObject("payment_details"),"revision")
        "receivedRuleSave"->d.optJSONObject("supplier_rule")?.let{IntakeContract.integer(it,"revision")} ?: 0L
        else->error("Unsupported revision")
    }

    /**
     * For a payment save, the details must be marked reviewed and every sent field must be equal.
     * A missing inner object yields false through the ==true check.
     */
    fun matches(d:JSONObject,p:JSONObject):Boolean{
        val action=p.text("action")
        return when(action){
            "receivedPaymentSave"->{val details=d.getJSONObject("payment_details");details.bool("reviewed")&&details.optJSONObject("details")?.let{current->
                current.text("iban")==p.text("iban")&&current.text("reference")==p.text("reference")&&current.text("due_date")==p.text("due_date")&&current.text("source_sha256")==p.text("expected_source_sha256")
            }==true}
            "receivedRuleSave"->d.optJSONObject("supplier_rule")?.let{current->
                current.text("classification")==p.text("classification")&&current.text("expense_group")==p.text("expense_group")&&current.get("enabled")==p.get("enabled")
            }==true
            else->false
        }
    }

    fun allocationMatches(root:JSONObject,p:JSONObject):Boolean{
        val transaction=root.getJSONObject("transaction")
        // The transaction must be the requested id, completed, outgoing, in the expected currency
        // and already in a matched state.
        if(IntakeContract.integer(transaction,"id",1)!=IntakeContract.integer(p,"transactionId",1)||transaction.text("state")!="COMPLETED"||transaction.text("direction")!="OUT"||transaction.text("currency")!=p.text("expected_currency")||transaction.text("reconciliationState") !in setOf("MATCHED_MANUAL","MATCHED_AUTO","PARTIALLY_MATCHED"))return false
        val current=root.getJSONArray("allocations").objects();val wanted=p.getJSONArray("allocations").getJSONObject(0)
        // There must be exactly one allocation, and its target and amount must equal the single
        // requested one.
        return current.size==1&&current[0].text("targetType")=="supplier_invoice"&&current[0].text("targetId")==wanted.text("targetId")&&IntakeContract.integer(current[0],"amountCents",1)==IntakeContract.integer(wanted,"amountCents",1)
    }

    /**
     * Any unrecognised state falls back to the generic "not confirmed" label.
     */
    fun paymentLabel(state:String)=when(state){"not_applicable"->"Plačilo ni uporabljivo";"unlinked"->"Brez povezanega plačila";"partial"->"Delno plačano";"paid"->"Plačano";"review"->"Plačila za pregled";else->"Plačilo ni potrjeno"}

    /**
     * Accepts an Int, a Long or a decimal string with an optional minus sign. A string beyond the
     * Long range makes toLong throw NumberFormatException.
     */
    fun signedInteger(o:JSONObject,key:String):Long=when(val value=o.get(key)){
        is Int->value.toLong()
        is Long->value
        is String->value.takeIf{it.matches(Regex("-?[0-9]+"))}?.toLong()
            ?: throw IllegalArgumentException("Failed requirement.")
        else->throw IllegalArgumentException("Failed requirement.")
    }

    // Checks that the payment summary agrees with its ordered, booked entries and the invoice total.
    fun validatePayment(p:JSONObject,gross:Long,type:String){
        val paid=IntakeContract.integer(p,"paid_cents")
        val open=IntakeContract.integer(p,"open_cents")
        val entries=p.getJSONArray("entries").objects()
        var previous=""
        var cumulative=0L
        var settledOn=""
        // Entries must be in non-decreasing booked date, and addExact throws ArithmeticException
        // on overflow. settledOn records the first date at which the running total reaches gross.
        // For example, with gross 1000 and entries of 400 then 600, it is the second entry's date.
        for(entry in entries){IntakeContract.integer(entry,"transaction_id",1);val date=entry.getString("booked_on");require(LocalDate.parse(date).toString()==date&&date>=previous);cumulative=Math.addExact(cumulative,IntakeContract.integer(entry,"amount_cents",1));if(cumulative>=gross&&settledOn.isEmpty())settledOn=date;previous=date}
        // With gross 1000, paid 1200 gives "review" and paid 0 gives "unlinked". A non-invoice or
        // a non-positive gross overrides both.
        val state=when{
            type!="invoice"||gross<=0->"not_applicable"
            paid==0L->"unlinked"
            paid<gross->"partial"
            paid==gross->"paid"
            else->"review"
        }
        require(p.getString("state")==state&&cumulative==paid)
        // Open is gross minus paid, floored at zero, so an overpaid "review" must report 0 open.
        require(open==(if(state=="not_applicable")0L else max(0,Math.subtractExact(gross,paid))))
        // paid_on must be set only in the paid state, while last_payment_on must equal the latest
        // entry date, or empty when there are none.
        require(p.text("paid_on")==if(state=="paid")settledOn else "")
        require(p.text("last_payment_on")==previous)
        // A not-applicable payment must have no entries and nothing paid.
        if(state=="not_applicable"){require(paid==0L&&entries.isEmpty());return}
    }

}
