/*
 * The Stranke and Cenik tabs through MainActivity, each from a fresh install, on the
 * phone (Standalone) and against the portal stand-in, each with a mistake that is refused.
 */
package com.valmevia.dir.android

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.valmevia.dir.portal.PortalState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartnersCatalogueTest {
    /**
     * JUnit applies this rule around each test; it supplies the portal, the company whose data the
     * tests seed and inspect, and the Compose test rule.
     */
    @get:Rule
    val appUnderTest = AppUnderTest()
    private val portal = appUnderTest.portal
    /**
     * Read through a getter on each access, unlike portal and rule, which are captured once when
     * the test instance is built.
     */
    private val company get() = appUnderTest.company
    private val rule = appUnderTest.rule

    private fun waitFor(text: String) = appUnderTest.waitFor(text)

    /** Waits until the open dialog shows [error]. */
    private fun waitForDialogError(error: String) = rule.waitUntil(30_000) {
        // Only text under a dialog counts, so the same message shown anywhere else does not end
        // the wait; after 30 seconds waitUntil throws.
        rule.onAllNodes(hasText(error) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens [tab] on the phone's own data, or signed in to the stand-in's first company. */
    private fun openTab(tab: String, online: Boolean) {
        // Online signs in with the seeded account, offline picks the Standalone option; both paths
        // end on the screen that shows Izdani, and only then is the tab clicked.
        if (online) {
            rule.onNodeWithText("Povezano z dIR 365").performClick()
            waitFor("Prijava v dIR")
            rule.onNodeWithText("E-pošta").performTextInput(PortalState.SEED_EMAIL)
            rule.onNodeWithText("Geslo").performTextInput(PortalState.SEED_PASSWORD)
            rule.onNodeWithText("Prijava").performClick()
        } else {
            rule.onNodeWithText("Samostojno").performClick()
        }
        waitFor("Izdani")
        // The click-action matcher picks the clickable tab out of any other node that carries the
        // same text.
        rule.onNode(hasText(tab) and hasClickAction()).performClick()
    }

    /** The open dialog's field or button that [matcher] finds, scrolled into view. */
    private fun inDialog(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Scrolls the dialog's scrollable container until the matching node is reached; onNode
        // throws unless exactly one scrollable sits inside a dialog.
        rule.onNode(hasScrollAction() and hasAnyAncestor(isDialog())).performScrollToNode(matcher)
        return rule.onNode(matcher)
    }

    /** Types [text] into the open dialog's field [label], in place of what it held. */
    private fun type(label: String, text: String) {
        // Clears through the scrolled node first, then finds the field again by its label to type
        // the new text.
        inDialog(hasText(label)).performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    /** Clicks the dialog's [button] and waits until the dialog has closed. */
    private fun closeWith(button: String) {
        rule.onNodeWithText(button).performClick()
        // The dialog counts as closed once no Prekliči button is left anywhere on screen.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Prekliči")).fetchSemanticsNodes().isEmpty() }
    }

    /** Waits until the snackbar with [message], which lies over the buttons at the bottom, has gone. */
    private fun untilGone(message: String) = rule.waitUntil(30_000) { rule.onAllNodes(hasText(message)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun keepsPartnersOnThePhone() {
        openTab("Stranke", online = false)
        waitFor("Ni shranjenih strank.")
        rule.onNodeWithContentDescription("Dodaj").performClick()
        // Saving with the name still empty is refused inside the dialog before any partner is
        // created.
        rule.onNodeWithText("Shrani").performClick()
        waitForDialogError("Vnesite ime stranke.")
        type("Naziv / ime", "Kupec d.o.o.")
        type("Kraj", "Celje")
        closeWith("Shrani")
        waitFor("Celje")
        rule.onNodeWithText("Kupec d.o.o.").performClick()
        type("Kraj", "Maribor")
        closeWith("Shrani")
        waitFor("Maribor")
        rule.onNodeWithText("Kupec d.o.o.").performClick()
        // Deleting the only partner brings back the empty-list message.
        inDialog(hasText("Izbriši / arhiviraj")).performClick()
        waitFor("Ni shranjenih strank.")
    }

    @Test
    fun savesPartnersOnThePortalAndArchivesAnInvoicedOne() {
        // Partner 901 has an issued invoice, so deleting it archives it rather than removing it,
        // as the archived flags checked at the end show.
        company.partners += JSONObject().put("id", 901).put("name", "Stari kupec d.o.o.")
        company.invoices += JSONObject().put("id", 902).put("status", "issued").put("partnerId", 901).put("grossCents", 12_200)
        openTab("Stranke", online = true)
        waitFor("Stari kupec d.o.o.")
        rule.onNodeWithContentDescription("Dodaj").performClick()
        type("Naziv / ime", "Novi kupec d.o.o.")
        type("Davčna št.", "12345678")
        rule.onNodeWithText("Shrani").performClick()
        // The two tax numbers differ only in the last digit, and only the second passes the
        // check-digit rule.
        waitForDialogError("Davčna številka mora imeti 8 števk z veljavno kontrolno števko.")
        type("Davčna št.", "12345679")
        type("IBAN", "SI56 1910 0000 0123 439")
        rule.onNodeWithText("Shrani").performClick()
        // The IBAN also differs only in its last digit from the accepted one, and it fails the
        // mod-97 checksum of the IBAN standard.
        waitForDialogError("IBAN nima veljavne kontrolne vsote.")
        type("IBAN", "SI56 1910 0000 0123 438")
        closeWith("Shrani")
        waitFor("Novi kupec d.o.o.")
        // The portal keeps the IBAN with its spaces removed.
        assertEquals("SI56191000000123438", company.partners.single { it.optString("name") == "Novi kupec d.o.o." }.optString("iban"))
        rule.onNodeWithText("Stari kupec d.o.o.").performClick()
        inDialog(hasText("Izbriši / arhiviraj")).performClick()
        waitFor("arhivirana")
        // The partners keep their insertion order: the archived old partner first, the new active
        // one second.
        assertEquals(listOf(true, false), company.partners.map { it.optBoolean("archived") })
    }

    @Test
    fun keepsTheCatalogueOnThePhone() {
        openTab("Cenik", online = false)
        waitFor("Cenik je prazen.")
        rule.onNodeWithContentDescription("Dodaj").performClick()
        type("Naziv", "Svetovanje")
        type("Cena €", "12,345")
        // A price with three decimals keeps the save button disabled; two decimals enable it
        // again.
        rule.onNodeWithText("Shrani artikel").assertIsNotEnabled()
        type("Cena €", "12,50")
        // Flips the dialog's only toggle; its effect then appears in the list row's summary after
        // the price.
        inDialog(isToggleable()).performClick()
        closeWith("Shrani artikel")
        waitFor("12,50 € / kos · vodi zalogo")
        rule.onNodeWithText("Svetovanje").performClick()
        inDialog(hasText("Izbriši")).performClick()
        waitFor("Cenik je prazen.")
    }

    @Test
    fun dropsTheVatRateOnThePortalWhereTheCompanyIsNotVatRegistered() {
        // With the company marked as not VAT-registered, the VAT field is disabled and the item's
        // stored rate of 2200 is saved as 0.
        company.settings.put("sellerVatRegistered", false)
        company.items += JSONObject().put("id", 901).put("name", "Svetovanje").put("unit", "ura").put("unitCents", 5_000).put("vatBps", 2_200)
        openTab("Cenik", online = true)
        waitFor("50,00 € / ura")
        rule.onNodeWithText("Svetovanje").performClick()
        type("Cena €", "60")
        inDialog(hasText("DDV %")).assertIsNotEnabled()
        closeWith("Shrani artikel")
        waitFor("60,00 € / ura")
        // 60 euros are stored as 6000 cents.
        assertEquals(listOf(6_000L, 0L), company.items.single().let { listOf(it.optLong("unitCents"), it.optLong("vatBps")) })
    }

    @Test
    fun takesAVatRateTypedKeyByKey() {
        company.items += JSONObject().put("id", 901).put("name", "Svetovanje").put("unit", "ura").put("unitCents", 5_000).put("vatBps", 2_200)
        openTab("Cenik", online = true)
        waitFor("50,00 € / ura · DDV 22 %")
        rule.onNodeWithText("Svetovanje").performClick()
        inDialog(hasText("DDV %")).performTextClearance()
        "9,5".forEach { rule.onNodeWithText("DDV %").performTextInput("$it") }
        closeWith("Shrani artikel")
        waitFor("50,00 € / ura · DDV 9.5 %")
        // 9.5 percent is stored as 950 basis points, and the list shows it with a decimal point.
        assertEquals(950L, company.items.single().optLong("vatBps"))
    }

    @Test
    fun feedsTheInvoiceEditorsPartnerPickerAndCatalogueLines() {
        openTab("Stranke", online = false)
        rule.onNodeWithContentDescription("Dodaj").performClick()
        type("Naziv / ime", "Kupec d.o.o.")
        closeWith("Shrani")
        // The save snackbar would cover the tab bar, so the test waits for it before switching
        // tabs.
        untilGone("Stranka je shranjena.")
        rule.onNode(hasText("Cenik") and hasClickAction()).performClick()
        rule.onNodeWithContentDescription("Dodaj").performClick()
        type("Naziv", "Svetovanje")
        type("Cena €", "30")
        closeWith("Shrani artikel")
        untilGone("Postavka cenika je shranjena.")
        rule.onNode(hasText("Računi") and hasClickAction()).performClick()
        // More than one node carries this text in the unmerged tree, so the first is clicked.
        rule.onAllNodesWithText("Nov račun", useUnmergedTree = true).onFirst().performClick()
        waitFor("Osnutek računa")
        rule.onNodeWithText("Izberi stranko iz imenika").performClick()
        rule.onNodeWithText("Kupec d.o.o.").performClick()
        waitFor("Stranka iz imenika: Kupec d.o.o.")
        // The editor's first scrollable is scrolled until the catalogue button comes into view.
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Iz cenika"))
        rule.onNodeWithText("Iz cenika").performClick()
        rule.onNodeWithText("Svetovanje · 30,00 €").performClick()
        // The catalogue item's name appearing in the draft shows that the picker added it as a
        // line.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Svetovanje")).fetchSemanticsNodes().isNotEmpty() }
    }
}
