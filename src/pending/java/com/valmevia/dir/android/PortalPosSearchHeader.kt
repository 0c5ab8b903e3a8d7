/*
 * Draws the header entry of the point-of-sale item list: a search field and a category dropdown.
 * Both controls are disabled while portalPosScreenBusy reports the screen busy, and the category
 * choices are derived from the products passed in.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class PortalPosSearchHeader(
    private val queryState: MutableState<String>,
    private val products: List<JSONObject>,
    private val categoryState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
) {
    /** Search field and category filter shown as a lazy list item in PortalPosScreen. */
    @Composable
    fun LazyItemScope.Content() {
        // The one-argument call supplies the field's value and the two-argument call receives each
        // edit.
        OutlinedTextField(portalPosScreenQuery(queryState), { portalPosScreenQuery(queryState, it) }, modifier = Modifier.fillMaxWidth(), enabled = !portalPosScreenBusy(busyState), label = { Text("Iskanje") })
        val category = portalPosScreenCategory(categoryState)
        // Two fixed entries come first, then one per distinct category in product order; for
        // example, categories Drinks, Food, Drinks and "" yield category:Drinks, category:Food and
        // category: labelled Brez kategorije.
        val choices = listOf(ReportChoice("all", "Vse"), ReportChoice("favourites", "Priljubljeni")) + products.map { it.text("category") }.distinct().map { ReportChoice("category:$it", it.ifBlank { "Brez kategorije" }) }
        ReportSelect("Kategorija", category, choices, !portalPosScreenBusy(busyState), onSelect = { portalPosScreenCategory(categoryState, it) })
    }
}
