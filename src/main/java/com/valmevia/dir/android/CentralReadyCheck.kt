/*
 * Reads relay capabilities into a readiness flag and reports an error when not ready.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

class CentralReadyCheck(private val api: DirApi, private val session: Session,private val centralReady: MutableState<Boolean>,private val error: MutableState<String> )  {

    suspend fun invoke() {
        centralReady.value = api.scanRelay(session, "capabilities").bool("ready")
        // A prior error stays as it is when ready.
        if (!centralReady.value) error.value = "Storitev na strežniku še ni aktivna."
    }


}
