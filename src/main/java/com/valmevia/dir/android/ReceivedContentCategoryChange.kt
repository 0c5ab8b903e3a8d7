/*
 * Handles an edit to one category slot, keeps the expense group consistent with the new list, then
 * saves everything through persistReceivedContent.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Replaces one category, clears the expense group unless every category is an expense, then persists.
class ReceivedContentCategoryChange(
    private val categories: MutableState<List<String>>,
    private val index: Int,
    private val expenseGroup: MutableState<String>,
    private val doc: MutableState<JSONObject?>,
    private val api: DirApi,
    private val session: Session,
    private val baseline: MutableState<Long>,
    private val note: MutableState<String>,
    private val error: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // A copy is assigned so the state gets a new list instance instead of an in-place change
        // to the old one.
        val list = categories.value.toMutableList()
        // index must lie inside the current list, or this throws.
        list[index] = value
        categories.value = list
        // Example: [expense, expense] keeps the group, but changing slot 1 to another value gives
        // [expense, other] and clears it.
        if (!categories.value.all { it == "expense" }) expenseGroup.value = ""
        persistReceivedContent(doc, api, session, baseline, categories, note, expenseGroup, error)
    }
}
