/*
 * The start's jobs through MainActivity, each from a fresh install, against the portal
 * stand-in where the job needs the portal.
 */
package com.valmevia.dir.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.valmevia.dir.portal.PortalState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/**
 * NATIVE graphics mode makes Robolectric draw with real native graphics, which the Compose nodes
 * queried here are rendered with.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val appUnderTest = AppUnderTest()
    private val portal = appUnderTest.portal
    private val rule = appUnderTest.rule
    /**
     * A getter, so each use reads appUnderTest.vm afresh instead of a value captured when the test
     * was built.
     */
    private val vm get() = appUnderTest.vm

    private fun waitFor(text: String) = appUnderTest.waitFor(text)

    /**
     * The company switcher's content description is the name followed by " · Zamenjaj podjetje";
     * once it appears, that company is the one shown after sign-in. The wait gives up after 30
     * seconds.
     */
    private fun waitForCompany(name: String) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasContentDescription("$name · Zamenjaj podjetje")).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Choosing the connected mode opens the login form.
     */
    private fun openLogin() {
        rule.onNodeWithText("Povezano z dIR 365").performClick()
        waitFor("Prijava v dIR")
    }

    /**
     * Signs in with the seeded account, then waits for the first company and for loading to end,
     * so later steps see the loaded data.
     */
    private fun signIn() {
        openLogin()
        rule.onNodeWithText("E-pošta").performTextInput(PortalState.SEED_EMAIL)
        rule.onNodeWithText("Geslo").performTextInput(PortalState.SEED_PASSWORD)
        rule.onNodeWithText("Prijava").performClick()
        waitForCompany("Prvo podjetje d.o.o.")
        rule.waitUntil(30_000) { !vm.state.loading }
    }

    /**
     * The entry may lie below the visible part of the Več list, so the list is scrolled to it
     * first.
     */
    private fun openMorePage(label: String) {
        rule.onNodeWithText("Več").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        rule.onNodeWithText(label).performClick()
    }

    @Test
    fun picksTheMarketAndTheMode() {
        rule.onNodeWithText("Slovenija", substring = true).performClick()
        // Choosing Croatia only shows the "not yet available" message, and Slovenia stays
        // selected.
        rule.onNodeWithText("Hrvaška (še ni na voljo)").performClick()
        waitFor("Hrvaška še ni na voljo")
        rule.onNodeWithText("Slovenija", substring = true).assertIsDisplayed()
        openLogin()
        // Slovenia stays selected and the modes are still offered, so the connected mode can be
        // chosen.
        rule.onNodeWithText("Povezano z dIR 365").assertIsDisplayed()
    }

    @Test
    fun signsInAfterAWrongPassword() {
        openLogin()
        rule.onNodeWithText("E-pošta").performTextInput(PortalState.SEED_EMAIL)
        // With an email but no password, the login button stays disabled.
        rule.onNodeWithText("Prijava").assertIsNotEnabled()
        rule.onNodeWithText("Geslo").performTextInput("Napacno-geslo")
        rule.onNodeWithText("Prijava").performClick()
        // A wrong password shows the error and keeps the login screen.
        waitFor("Napačen e-poštni naslov ali geslo.")
        rule.onNodeWithText("Prijava v dIR").assertExists()
        // The field is cleared first because performTextInput adds to the text already there.
        rule.onNodeWithText("Geslo").performTextClearance()
        rule.onNodeWithText("Geslo").performTextInput(PortalState.SEED_PASSWORD)
        rule.onNodeWithText("Prijava").performClick()
        waitForCompany("Prvo podjetje d.o.o.")
    }

    @Test
    fun restoresTheSessionWhenTheAppStartsAgain() {
        signIn()
        // A new view model on the same storage, as after the process was ended.
        rule.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        waitForCompany("Prvo podjetje d.o.o.")
        // The restart reused the stored session, so the portal still holds only the first one.
        assertEquals(1, portal.state.sessions.size)
        // A session the portal has ended is not restored: the login shows again.
        portal.state.sessions.clear()
        rule.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        waitFor("Prijava v dIR")
    }

    @Test
    fun asksForAPasswordReset() {
        openLogin()
        // With no email entered, the reset button stays disabled.
        rule.onNodeWithText("Pozabljeno geslo").assertIsNotEnabled()
        rule.onNodeWithText("E-pošta").performTextInput(" ${PortalState.SEED_EMAIL} ")
        rule.onNodeWithText("Pozabljeno geslo").performClick()
        waitFor("smo poslali navodila za novo geslo")
        // The email was typed with spaces around it, yet the portal's outbox holds the bare
        // address.
        assertEquals(listOf("${PortalState.SEED_EMAIL}: povezava za novo geslo"), portal.state.outbox)
    }

    @Test
    fun goesBackFromTheLoginToTheModes() {
        openLogin()
        // The back arrow leaves the login and shows both modes again.
        rule.onNodeWithContentDescription("Nazaj na izbiro načina").performClick()
        rule.onNodeWithText("Samostojno").assertIsDisplayed()
        rule.onNodeWithText("Povezano z dIR 365").assertIsDisplayed()
    }

    @Test
    fun changesThePassword() {
        signIn()
        openMorePage("Nastavitve")
        rule.onNodeWithText("Spremeni geslo").performClick()
        // Set without focus: a focused field in a dialog window keeps Robolectric's compose from idling.
        rule.onNodeWithText("Trenutno geslo").performTextReplacement(PortalState.SEED_PASSWORD)
        // "Kratko" has 6 characters, below the 10-character minimum in the message that follows.
        rule.onNodeWithText("Novo geslo").performTextReplacement("Kratko")
        rule.onNodeWithText("Shrani geslo").performClick()
        waitFor("Novo geslo mora imeti vsaj 10 znakov.")
        // This password has 15 characters, so it is accepted.
        rule.onNodeWithText("Novo geslo").performTextReplacement("Novo-geslo-2025")
        rule.onNodeWithText("Shrani geslo").performClick()
        waitFor("Geslo je spremenjeno.")
        // The dialog closes after a successful save.
        rule.onNodeWithText("Sprememba gesla").assertDoesNotExist()
        // The portal now accepts the new password for the seeded user.
        assertTrue(portal.state.user(PortalState.SEED_EMAIL)!!.checkPassword("Novo-geslo-2025"))
    }

    @Test
    fun logsOut() {
        signIn()
        // Logging out returns to the login and removes the session on the portal.
        rule.onNodeWithContentDescription("Odjava").performClick()
        waitFor("Prijava v dIR")
        assertTrue(portal.state.sessions.isEmpty())
    }

    @Test
    fun switchesTheCompany() {
        signIn()
        rule.onNodeWithContentDescription("Prvo podjetje d.o.o. · Zamenjaj podjetje").performClick()
        rule.onNodeWithText("Drugo podjetje d.o.o.").performClick()
        waitForCompany("Drugo podjetje d.o.o.")
        // The portal session now points at the second company.
        assertEquals(portal.state.companies[1].id, portal.state.sessions.values.single().companyId)
    }

    @Test
    fun loadsAndRefreshesTheBusinessData() {
        val company = portal.state.companies[0]
        // The partner and the issued, unpaid invoice are added before sign-in. 12,200 cents shows
        // as "122,00".
        company.partners += JSONObject().put("id", 901).put("name", "Kupec d.o.o.")
        company.invoices += JSONObject().put("id", 902).put("status", "issued").put("number", "2025-P1-1-1")
            .put("partnerId", 901).put("grossCents", 12_200).put("paidCents", 0)
        signIn()
        waitFor("122,00")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Pripravljeno · P1/1"))
        // The second partner is added after the data has loaded, so the count of 2 can only come
        // from the refresh.
        company.partners += JSONObject().put("id", 903).put("name", "Drugi kupec d.o.o.")
        rule.onNodeWithContentDescription("Osveži").performClick()
        rule.waitUntil(30_000) { vm.state.stats.partners == 2 }
    }

    @Test
    fun loadsNoOtherCompanysDataOverTheScreen() {
        signIn()
        // The portal session moved to the other company behind the app's back.
        portal.state.sessions.values.single().companyId = portal.state.companies[1].id
        rule.onNodeWithContentDescription("Osveži").performClick()
        // The refresh reports the company change and keeps the first company on screen and in the
        // view model's session.
        waitFor("Podjetje v seji se je spremenilo.")
        rule.onNodeWithContentDescription("Prvo podjetje d.o.o. · Zamenjaj podjetje").assertIsDisplayed()
        assertEquals(portal.state.companies[0].id, vm.state.session?.org?.id)
    }

    @Test
    fun loadsAndRefreshesTheDataOfThePhoneOnTheDashboard() {
        // Saves a partner in the phone's storage before standalone mode is chosen, so the first
        // load already finds it.
        val store = OfflineStore(rule.activity)
        store.savePartner(Partner(name = "Kupec d.o.o."))
        rule.onNodeWithText("Samostojno").performClick()
        rule.waitUntil(30_000) { vm.state.mode == OperatingMode.Standalone && !vm.state.loading }
        listOf("Izdani", "Zaračunano", "Odprto", "Telefon", "Samostojni profil trenutno izdaja", "Ta naprava").forEach {
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(it, substring = true))
            rule.onNodeWithText(it, substring = true).assertIsDisplayed()
        }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Stranke"))
        // The customer count of 1 sits next to the "Stranke" label.
        rule.onNode(hasText("1") and hasAnySibling(hasText("Stranke"))).assertIsDisplayed()
        store.savePartner(Partner(name = "Drugi kupec d.o.o."))
        rule.onNodeWithContentDescription("Osveži").performClick()
        // After a second partner is saved and the view refreshed, the count becomes 2.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("2") and hasAnySibling(hasText("Stranke"))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun opensTheTabsAndEveryPageOfTheHub() {
        signIn()
        // Visits each bottom tab and ends on Pregled, whose "Izdani" figure must be shown.
        listOf("Računi", "Stranke", "Cenik", "Pregled").forEach { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithText("Izdani").assertIsDisplayed()
        // The seeded admin is on the lowest plan: stock and production need a higher level, the
        // photo scan the 365 or Corp edition.
        val closed = setOf(MorePage.InvoiceScan, MorePage.Stock, MorePage.Inventory, MorePage.Production, MorePage.Recipes)
        // Each MorePage entry is opened from Več; pages listed in closed must appear disabled, and
        // every other page is opened and left through "Nazaj na Več".
        MorePage.entries.forEach { page ->
            rule.onNodeWithText("Več").performClick()
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(page.label))
            if (page in closed) {
                rule.onNodeWithText(page.label).assertIsNotEnabled()
            } else {
                rule.onNodeWithText(page.label).performClick()
                // Once the page is open its label can match more than one node, so the first match
                // is checked.
                rule.onAllNodesWithText(page.label).onFirst().assertIsDisplayed()
                rule.onNodeWithContentDescription("Nazaj na Več").performClick()
            }
        }
    }

    @Test
    fun handsOnALinkAndShowsTheOutcome() {
        // The token is the part after the last slash.
        val link = "dir://pass/AbCdEfGhIjKlMnOpQrStUvWx12"
        // Only a pass this phone holds is taken in (ReceiveAccessCode.kt).
        vm.offline.saveAccessPass(AccessPass(token = link.substringAfterLast('/'), invoiceId = 1, invoiceNumber = "1", kind = AccessPassKind.Event, title = "Vstopnica", holder = ""))
        lateinit var start: Intent
        rule.activityRule.scenario.onActivity {
            start = it.intent
            // onNewIntent is protected, so it is called through reflection with a view intent for
            // the link.
            ReflectionHelpers.callInstanceMethod<Unit>(
                it, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))),
            )
        }
        try {
            // The link is first recorded as the pending access code.
            rule.waitUntil(30_000) { vm.state.pendingAccessCode == link }
            // Then the test waits until it has been handled with neither an error nor a message
            // left in state.
            rule.waitUntil(30_000) { vm.state.error == null && vm.state.message == null }
            // No session was set up, so the link is handled without signing in.
            assertNull(vm.state.session)
        } finally {
            // ActivityScenario follows only an activity whose intent matches the one it started;
            // with the link's intent kept, close() would wait for ever for it to be destroyed.
            rule.activityRule.scenario.onActivity { it.intent = start }
        }
    }
}
