/*
 * Holds one production order as an immutable value, keeping quantities and timestamp as strings.
 */
package com.valmevia.dir.android

data class ProductionOrder(val id: Long, val number: String, val itemName: String, val unit: String, val plannedQuantity: String, val producedQuantity: String, val warehouse: String, val status: String, val createdAt: String)
