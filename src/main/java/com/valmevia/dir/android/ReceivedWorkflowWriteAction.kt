package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/*
 * Sends the confirmed received-payment workflow to the server, then hands every form state and the
 * reply to reset and to updated.
 */
/**
 * Whether pending holds a value is passed as the third argument of receivedWorkflowWrite. reset
 * gets the server result before updated does. The success message is set last, so it only appears
 * when both the write and reset return without throwing.
 */
internal class ReceivedWorkflowWrite(private val api:DirApi,private val session:Session,private val p:JSONObject,private val updated:(JSONObject)->Unit,private val pending:MutableState<JSONObject?>,private val d:JSONObject,private val id:String,private val iban:MutableState<String>,private val reference:MutableState<String>,private val due:MutableState<String>,private val category:MutableState<String>,private val operating:MutableState<Boolean>,private val enabled:MutableState<Boolean>,private val reason:MutableState<String>,private val reviewed:MutableState<Boolean>,private val apply:MutableState<Boolean>,private val proposals:MutableState<JSONObject?>,private val candidates:MutableState<List<JSONObject>>,private val selected:MutableState<JSONObject?>,private val formStamp:MutableState<String>,private val message:MutableState<String>):suspend()->Unit{override suspend operator fun invoke(){val result=api.receivedWorkflowWrite(session,p,pending.value!=null); reset(d,api,session,id,iban,reference,due,category,operating,enabled,reason,reviewed,apply,proposals,candidates,selected,formStamp,result); updated(result); message.value="Sprememba je potrjena na strežniku."}}
