package com.valmevia.dir.android

import android.app.Activity

/**
 * Hands the link of the activity's current intent (a dir://pass/<token> access code) on to
 * receiveAccessCode (ReceiveAccessCode.kt), which ignores anything that is not a pass of this phone.
 */
suspend fun DirViewModel.handleIncomingUri(activity: Activity) {
    activity.intent?.dataString?.let { receiveAccessCode(it) }
}
