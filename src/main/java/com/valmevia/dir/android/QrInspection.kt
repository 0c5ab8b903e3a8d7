/*
 * Carries one QR inspection result: a validity flag with its title and message.
 */
package com.valmevia.dir.android

data class QrInspection(val valid: Boolean, val title: String, val message: String)
