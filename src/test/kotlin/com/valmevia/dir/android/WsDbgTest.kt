package com.valmevia.dir.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h900dp")
class WsDbgTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @Test fun dbg() {
        val store = OfflineStore(ApplicationProvider.getApplicationContext())
        val draft = store.saveInvoice(Invoice(recipientName = "Ana", lines = listOf(InvoiceLine(description = "S", unitCents = 500))))
        val inv = store.issueInvoice(draft.id, InvoiceSettings(sellerName = "V"))
        rule.onNode(hasText("Samostojno") and hasClickAction()).performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Izdani", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("dIR · Zamenjaj vmesnik")).performClick()
        rule.onNode(hasText("dIR Vstop") and hasClickAction()).performClick()
        rule.onNode(hasText("Računi") and hasClickAction()).performClick()
        rule.mainClock.autoAdvance = false
        repeat(5) { rule.mainClock.advanceTimeByFrame() }
        println("TREE1 " + rule.onAllNodes(isRoot()).printToString())
        rule.mainClock.autoAdvance = true
        rule.onNode(hasText("Vstop") and hasClickAction()).performClick()
        rule.onNode(hasText("Ustvari QR za obstojeco vstopnico") and hasClickAction()).performClick()
        rule.onNode(hasText(inv.number) and hasClickAction()).performClick()
        rule.mainClock.autoAdvance = false
        repeat(20) { rule.mainClock.advanceTimeByFrame() }
        println("TREE2 " + rule.onAllNodes(isRoot()).printToString())
    }
}
