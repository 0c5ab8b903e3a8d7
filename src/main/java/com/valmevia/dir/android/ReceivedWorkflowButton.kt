/*
 * Draws the confirm button for a received-payment entry. A tap clears confirm and passes a new
 * ReceivedWorkflowWrite, with the busy, message, recovery and pending state, to run.
 */
package com.valmevia.dir.android

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ReceivedWorkflowButton(private val scope:CoroutineScope,private val recoveryRequired:()->Unit,private val api:DirApi,private val session:Session,private val p:JSONObject,private val d:JSONObject,private val iban:MutableState<String>,private val reference:MutableState<String>,private val due:MutableState<String>,private val category:MutableState<String>,private val operating:MutableState<Boolean>,private val enabled:MutableState<Boolean>,private val reason:MutableState<String>,private val reviewed:MutableState<Boolean>,private val apply:MutableState<Boolean>,private val proposals:MutableState<JSONObject?>,private val candidates:MutableState<List<JSONObject>>,private val selected:MutableState<JSONObject?>,private val formStamp:MutableState<String>,private val id:String,private val updated:(JSONObject)->Unit,private val confirm:MutableState<JSONObject?>,private val pending:MutableState<JSONObject?>,private val message:MutableState<String>,private val busy:MutableState<Boolean>):@Composable ()->Unit{@Composable override fun invoke(){
    // remember keeps one click lambda across recompositions and rebuilds it only when one of these
    // keys changes. confirm, pending, message and busy are captured by the lambda but are not
    // keys.
    val onClick=remember(scope,recoveryRequired,api,session,p,d,iban,reference,due,category,operating,enabled,reason,reviewed,apply,proposals,candidates,selected,formStamp,id,updated){
        {
            // confirm is cleared before run is called, so it is already null when the write
            // starts, whatever the outcome.
            confirm.value=null
            // A new ReceivedWorkflowWrite is built on every tap. It reads the state holders'
            // current values when it runs, not when the button was composed.
            run(scope,busy,message,recoveryRequired,api,session,pending,ReceivedWorkflowWrite(api,session,p,updated,pending,d,id,iban,reference,due,category,operating,enabled,reason,reviewed,apply,proposals,candidates,selected,formStamp,message))
        }
    }
    // The button stays disabled while busy.value is true, so taps have no effect until busy is
    // cleared.
    Button(enabled=!busy.value,onClick=onClick){Text("Potrdim vpis")}
}}
