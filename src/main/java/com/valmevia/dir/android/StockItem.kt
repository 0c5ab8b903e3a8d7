/*
 * Holds one stock line, with money as whole cents and quantity kept as text.
 */
package com.valmevia.dir.android

data class StockItem(
  val itemId: Long,
  val name: String,
  val code: String,
  val unit: String,
  val quantity: String,
  val warehouse: String,
  val unitCents: Long,
  val valueCents: Long,
)
