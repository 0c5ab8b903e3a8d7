/*
 * Holds a payment QR payload with beneficiary, IBAN, amount in cents and reference.
 */
package com.valmevia.dir.android

data class PaymentQr(val payload:String,val beneficiary:String,val iban:String,val amountCents:Long,val reference:String)
