/*
 * Opens a statement by the "id" of row s. Both helpers throw if s is null, and the second also
 * throws if next is null.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun statementsContentOpenDetail(
  s: JSONObject?,
  api: DirApi,
  session: Session,
  detail: MutableState<JSONObject?>,
) {
  statementsContentOpen(api, session, detail, s!!.long("id"))
}

internal suspend fun statementsContentOpenNext(
  s: JSONObject?,
  next: Long?,
  api: DirApi,
  session: Session,
  detail: MutableState<JSONObject?>,
) {
  // next is passed on to statementsContentOpen.
  statementsContentOpen(api, session, detail, s!!.long("id"), next!!)
}
