/*
 * Zaloga, Inventura, Proizvodnja and Recepture through MainActivity against the portal
 * stand-in, behind the plan level check (the company is set to level 3 first), and the stocktake
 * checks that saving rests on.
 */
package com.valmevia.dir.android

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.valmevia.dir.portal.OnHand
import java.math.BigDecimal
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class StockProductionTest {
    @get:Rule
    val appUnderTest = AppUnderTest()
    /**
     * company, app and vm are getters, so each use reads the current value from appUnderTest
     * again; portal and rule are read only once, when the test instance is built.
     */
    private val portal = appUnderTest.portal
    private val company get() = appUnderTest.company
    private val app get() = appUnderTest.app
    private val rule = appUnderTest.rule
    private val vm get() = appUnderTest.vm

    /** Behind the level check: warehouse G1 with 10 kg of flour at 2,50 €, and bread made from it. */
    private fun seed() = synchronized(portal.state) {
        company.level = 3
        company.purchases.warehouses += JSONObject().put("id", 900).put("code", "G1").put("name", "Glavno").put("active", true)
        company.items += JSONObject().put("id", 901).put("code", "A1").put("name", "Moka").put("unit", "kg").put("trackStock", true).put("kind", "material")
        company.items += JSONObject().put("id", 903).put("code", "K1").put("name", "Kruh").put("unit", "kos").put("trackStock", true).put("kind", "product")
        // The key is (warehouse id, item id). 10 × 2,50 € gives 25,00 €, the "before" value the
        // stocktake test expects.
        company.stock.onHand[900L to 901L] = OnHand(BigDecimal("10"), 250)
    }

    private fun bom() = synchronized(portal.state) {
        // Recipe 960 makes 1 Kruh (903) from 0.5 of Moka (901), with no waste, in warehouse 900.
        // Finishing an order of 4 therefore takes 4 × 0.5 = 2 kg of flour.
        company.production.boms += JSONObject().put("id", 960).put("itemId", 903).put("name", "Kruh osnovni").put("outputQty", "1")
            .put("active", true).put("warehouseId", 900)
            .put("lines", JSONArray().put(JSONObject().put("itemId", 901).put("quantity", "0.5").put("wasteBps", 0)))
    }

    private fun order(id: Long, number: String, qty: String) = synchronized(portal.state) {
        // Adds a planned, unstarted order (producedQty 0) for recipe 960. Only the id, the number
        // and the planned quantity differ between calls.
        company.production.orders += JSONObject().put("id", id).put("number", number).put("bomId", 960).put("itemId", 903)
            .put("itemName", "Kruh").put("itemUnit", "kos").put("plannedQty", qty).put("producedQty", "0").put("warehouseId", 900)
            .put("warehouseCode", "G1").put("status", "planned").put("createdAt", "2026-01-05")
    }

    /**
     * Uses compareTo rather than equals, so a scale difference such as "8" against "8.00" still
     * counts as equal.
     */
    private fun onHand(item: Long, qty: String) = synchronized(portal.state) { company.stock.qty(900, item).compareTo(BigDecimal(qty)) == 0 }

    private fun waitFor(text: String) = appUnderTest.waitFor(text)

    private fun signIn() = appUnderTest.signIn()

    private fun openPage(label: String) = appUnderTest.openPage(label)

    /** Clicks the node with exactly this text once it is there, scrolling the page to it. */
    private fun click(text: String) {
        // Waits until exactly one node shows this text and is enabled. assertIsEnabled fails when
        // no node matches, when several match, and when the match is disabled, and runCatching
        // turns each of those failures into another poll.
        rule.waitUntil(30_000) {
            // The page's list, or a list within it, holds the node.
            val lists = rule.onAllNodes(hasScrollToIndexAction())
            // Tries scrolling each scrollable list to the text. Failed scrolls are swallowed, and
            // any stops at the first list that succeeds. Its result is ignored, because only the
            // check below ends the wait.
            lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(hasText(text)) }.isSuccess }
            runCatching { rule.onNodeWithText(text).assertIsEnabled() }.isSuccess
        }
        rule.onNodeWithText(text).performClick()
    }

    /** Opens a picker showing [current] and picks [choice]. */
    private fun pick(current: String, choice: String) {
        click(current)
        // Leaves out editable fields, so a text field that holds the same text as the wanted entry
        // is never clicked in its place.
        val item = hasText(choice) and !hasSetTextAction()
        rule.waitUntil(30_000) { rule.onAllNodes(item).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one match. A choice that appears twice in the open picker fails
        // here.
        rule.onNode(item).performClick()
    }

    /**
     * Finds the text field by its label text, waits until it is enabled, and then replaces its
     * whole content rather than appending to it.
     */
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).run {
        rule.waitUntil(30_000) { runCatching { assertIsEnabled() }.isSuccess }
        performTextReplacement(value)
    }

    @Test
    fun showsTheStockValueAndLeadsToTheStocktakes() {
        seed()
        synchronized(portal.state) {
            company.items += JSONObject().put("id", 902).put("code", "A2").put("name", "Sladkor").put("unit", "kg").put("trackStock", true)
            // Sugar stands at −1 kg at 1,00 €. The total is 25,00 € − 1,00 € = 24,00 €, and the
            // negative part is shown on its own as 1,00 €.
            company.stock.onHand[900L to 902L] = OnHand(BigDecimal("-1"), 100)
        }
        signIn()
        openPage("Zaloga")
        waitFor("Vrednost zaloge: 24,00 €")
        rule.onNodeWithText("Negativna zaloga: 1,00 €").assertExists()
        // Matched as a substring because the row holds more text around the quantity and warehouse
        // code.
        rule.onNodeWithText("10 kg · G1", substring = true).assertExists()
        rule.onNodeWithText("Inventura").performClick()
        waitFor("Knjiženje je ločena dokončna potrditev.")
    }

    @Test
    fun countsSavesAndPostsANewStocktake() {
        seed()
        signIn()
        openPage("Inventura")
        pick("Izberite", "G1 · Glavno")
        click("Nov popis")
        pick("Izberite artikel", "A1 · Moka")
        // The field is found by its label text, "Prešteto (kos)".
        type("Prešteto (kos)", "8")
        type("Cena na enoto (centi)", "250")
        // Without the reason the app refuses before anything is sent.
        click("Pošlji inventuro")
        waitFor("Vnesite razlog inventure")
        type("Opomba", "Letni popis")
        click("Pošlji inventuro")
        // Counted 8 against 10 on hand gives −2. The value falls from 10 × 2,50 = 25,00 € to 8 ×
        // 2,50 = 20,00 €.
        waitFor("Razlika količine: -2")
        waitFor("Vrednost prej 25,00 € → 20,00 €")
        click("Pošlji v knjiženje")
        waitFor("Dokončno knjiži INV-")
        rule.onNodeWithText("Knjiži").performClick()
        rule.waitUntil(30_000) { onHand(901, "8") }
        waitFor("· Knjiženo")
    }

    @Test
    fun reReadsAStocktakeChangedElsewhereSharesItsPdfAndAsksBeforeLeaving() {
        seed()
        val stored = synchronized(portal.state) {
            // The count date is yesterday. StocktakeRulesTest shows that a count date after the
            // check date is refused.
            JSONObject().put("id", 950).put("revision", 1).put("status", "draft").put("warehouseId", 900)
                .put("warehouseLabel", "G1 · Glavno").put("countedOn", LocalDate.now().minusDays(1).toString()).put("note", "Popis")
                .put("orgName", company.name).put("lines", JSONArray().put(JSONObject().put("itemId", 901).put("itemLabel", "A1 · Moka")
                    .put("unit", "kg").put("countedQty", "9").put("unitCents", 250).put("beforeQty", "10")
                    .put("beforeValueCents", 2500).put("afterValueCents", 2250)))
                .also { company.stock.stocktakes += it }
        }
        signIn()
        openPage("Inventura")
        waitFor("INV-950")
        rule.onNodeWithText("INV-950", substring = true).performClick()
        waitFor("INV-950 · Osnutek")
        // The revision is raised behind the app's back after it loaded revision 1. The next save
        // then carries a stale revision, which leads to the message checked below.
        synchronized(portal.state) { stored.put("revision", 2) }
        type("Prešteto (kg)", "7")
        click("Pošlji inventuro")
        waitFor("Inventuro je medtem spremenil nekdo drug")
        click("Shrani in označi kot pregledano")
        // Saving over the other edit moves the stored revision from 2 to 3, and the line keeps the
        // newly typed 7.
        rule.waitUntil(30_000) { synchronized(portal.state) { stored.getLong("revision") } == 3L }
        assertEquals("7", synchronized(portal.state) { stored.getJSONArray("lines").getJSONObject(0).getString("countedQty") })
        click("PDF")
        // Sharing the PDF starts a chooser intent, which Robolectric records instead of launching.
        rule.waitUntil(30_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity.action)
        // This edit is left unsaved, so leaving asks first. Discarding returns to the list, which
        // shows "Nov popis".
        type("Prešteto (kg)", "6")
        click("Nazaj")
        waitFor("Neshranjene spremembe")
        rule.onNodeWithText("Zavrzi spremembe").performClick()
        waitFor("Nov popis")
    }

    @Test
    fun finishesCancelsAndSavesProductionOrders() {
        seed()
        bom()
        order(970, "DN-1", "4")
        order(971, "DN-2", "2")
        signIn()
        openPage("Proizvodnja")
        click("Zaključi DN-1")
        rule.waitUntil(30_000) { onHand(901, "8") && onHand(903, "4") }
        waitFor("4 / 4 kos · G1 · 2026-01-05 · Zaključen")
        click("Prekliči DN-2")
        // A cancelled order keeps its 0 produced out of the 2 planned.
        waitFor("0 / 2 kos · G1 · 2026-01-05 · Preklican")
        pick("Izberite normativ", "Kruh osnovni")
        pick("Izberite", "G1 · Glavno")
        type("Količina", "0")
        click("Preveri razpoložljivost")
        waitFor("Količina mora biti pozitivna")
        type("Količina", "20")
        click("Preveri razpoložljivost")
        // 20 kos need 20 × 0.5 = 10 kg of flour, but only 8 kg are left after DN-1.
        waitFor("Sestavin ni dovolj.")
        click("Shrani nalog")
        // The order can still be saved despite the shortage, and it gets the next number after
        // DN-1 and DN-2.
        waitFor("DN-3 · Kruh")
    }

    @Test
    fun savesARecipeAndChecksAvailabilityAndCostOfAnOrder() {
        seed()
        synchronized(portal.state) {
            company.items += JSONObject().put("id", 902).put("code", "A2").put("name", "Sladkor").put("unit", "kg").put("trackStock", true).put("kind", "material")
            company.stock.onHand[900L to 902L] = OnHand(BigDecimal("10"), 100)
        }
        signIn()
        openPage("Recepture")
        // Nothing chosen yet: the order draft is refused on the phone.
        click("Shrani osnutek naloga")
        waitFor("Izberite izdelek in sestavine.")
        pick("Izberite skladišče", "G1 · Glavno")
        pick("Izberite izdelek", "Kruh")
        type("Normativ", "Kruh osnovni")
        pick("+ Dodaj sestavino", "Moka")
        pick("+ Dodaj sestavino", "Sladkor")
        // Each line keeps what is typed into it.
        listOf("1,6", "0,05").forEachIndexed { line, qty -> rule.onAllNodes(hasSetTextAction() and hasText("Količina"))[line].performTextReplacement(qty) }
        // Waste typed key by key keeps what is typed: 1,5 % is 150 basis points.
        rule.onAllNodes(hasSetTextAction() and hasText("Odpadek %"))[1].run { performTextClearance(); "1,5".forEach { performTextInput("$it") } }
        click("Shrani osnutek")
        rule.waitUntil(30_000) { synchronized(portal.state) { company.production.boms.size } == 1 && !vm.state.loading }
        assertEquals(listOf("1.6", "0.05"), synchronized(portal.state) { company.production.boms[0].getJSONArray("lines").objects().map { it.getString("quantity") } })
        assertEquals(listOf(0L, 150L), synchronized(portal.state) { company.production.boms[0].getJSONArray("lines").objects().map { it.getLong("wasteBps") } })
        pick("+ Nov normativ", "Kruh osnovni")
        click("Preveri razpoložljivost")
        waitFor("Razpoložljivost: OK")
        // 1.6 × 2,50 € = 4,00 € for the flour, plus about 0,05 € for the 0.05 kg of sugar at 1,00
        // €, even with its 1,5 % waste.
        waitFor("Trošek: 4.05 na enoto; skupaj 4.05")
        click("Shrani osnutek naloga")
        rule.waitUntil(30_000) { synchronized(portal.state) { company.production.orders.size } == 1 }
    }
}

@RunWith(RobolectricTestRunner::class)
class StocktakeRulesTest {
    /**
     * "1,5" is written with a decimal comma. The json() call must turn it into the portal's "1.5".
     */
    private val line = StocktakeLine(itemId = 1, countedQty = "1,5", unitCents = 250)
    private val stocktake = Stocktake(warehouseId = 3, countedOn = "2026-01-05", note = "Popis", lines = listOf(line))

    @Test
    fun savingNeedsACountThatThePortalTakes() {
        stocktake.validate(LocalDate.parse("2026-01-05"))
        assertEquals("1.5", stocktake.json().getJSONArray("lines").getJSONObject(0).getString("countedQty"))
        // Each variant breaks one rule: a count date after the check date, the same item on two
        // lines, a quantity with more decimals than allowed, a blank note, and a stocktake that is
        // already posted.
        val refused = listOf(
            stocktake.copy(countedOn = "2026-01-06"),
            stocktake.copy(lines = listOf(line, line.copy(countedQty = "2"))),
            stocktake.copy(lines = listOf(line.copy(countedQty = "1.23456"))),
            stocktake.copy(note = " "),
            stocktake.copy(status = "posted"),
        )
        refused.forEach { assertThrows(IllegalArgumentException::class.java) { it.validate(LocalDate.parse("2026-01-05")) } }
    }
}
