/*
 * Holds one invoice payment, with every value kept as a string.
 */
package com.valmevia.dir.android

data class PaymentLinkRow(val invoice:String, val issued:String, val customer:String, val paidOn:String, val amount:String, val method:String, val currencyNumeric:String)
