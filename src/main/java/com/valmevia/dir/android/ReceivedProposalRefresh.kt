/*
 * Fetches a fresh extracted payment proposal for one document, checks it against the current one,
 * publishes it to Compose state and clears the reviewed flag.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * The require runs before any state change, so a proposal whose source_sha256 differs from d's
 * throws and leaves proposals and reviewed untouched.
 */
internal class ReceivedProposalRefresh(private val api:DirApi,private val session:Session,private val id:String,private val d:JSONObject,private val proposals:MutableState<JSONObject?>,private val reviewed:MutableState<Boolean>):suspend()->Unit{override suspend operator fun invoke(){val p=api.intakeRead(session,false,"receivedPaymentExtract",JSONObject().put("id",id)); val proposal=p.getJSONObject("proposal"); require(proposal.text("source_sha256")==d.text("source_sha256")); proposals.value=proposal; reviewed.value=false}}
