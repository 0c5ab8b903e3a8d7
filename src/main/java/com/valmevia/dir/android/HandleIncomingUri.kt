package com.valmevia.dir.android

import android.app.Activity

/**
 * Hands the link of the activity's current intent (a dir://pass/<token> access code) on to
 * receiveAccessCode, which ignores anything that is not an access code.
 */
fun DirViewModel.handleIncomingUri(activity: Activity) {
    receiveAccessCode(activity.intent?.dataString)
}
