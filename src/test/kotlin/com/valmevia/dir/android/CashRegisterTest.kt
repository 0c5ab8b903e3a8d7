/*
 * The "Dodatna blagajna" mode through MainActivity against the portal stand-in: the
 * register's .p12 sealed under the key store stand-in, the register ready, an invoice issued on its
 * own device label and counter, and the certificate removed.
 */
package com.valmevia.dir.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The rule's setup block lists device MOB1 on premise P1 among the company's other devices, and
 * that is the device the label typed in readyRegister names. readyRegister drives the app from the
 * start screen to a ready register, and each test carries on from the Nastavitve page where it
 * leaves the app.
 */
@RunWith(RobolectricTestRunner::class)
class CashRegisterTest {
    /** The company has registered this register's device MOB1 on its premise P1 in the portal. */
    @get:Rule
    val appUnderTest = AppUnderTest { company.otherDevices += "P1" to "MOB1" }
    /**
     * company and vm are read through getters, so every use asks the rule for its current object,
     * while rule is captured once when the test instance is built.
     */
    private val company get() = appUnderTest.company
    private val rule = appUnderTest.rule
    private val vm get() = appUnderTest.vm

    private fun waitFor(text: String) = appUnderTest.waitFor(text)

    private fun field(text: String) = appUnderTest.field(text)

    /**
     * Clears the field before typing because performTextInput appends to what the field already
     * holds, so a prefilled field ends up with exactly text.
     */
    private fun type(label: String, text: String) = field(label).run { performTextClearance(); performTextInput(text) }

    /** Scrolls the Nastavitve page to the button with this text and presses it through its click action. */
    private fun press(text: String) {
        // A lazy list composes only what is near the viewport, so the button is scrolled into the
        // composition before it is looked up. The click then runs the node's OnClick semantics
        // action instead of a touch at its bounds.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Signs in as this register, imports its .p12 (with a wrong password first when [wrongFirst]) and saves its label. */
    private fun readyRegister(wrongFirst: Boolean = false) {
        // keytool from the running JDK writes a new PKCS12 with an EC secp256r1 key pair and a
        // self-signed certificate valid for 30 days, and its CN reappears in the import message
        // below. waitFor blocks until keytool has exited, so the file is complete before the
        // picker hands it over.
        val p12 = File(Files.createTempDirectory("dir-cert").toFile(), "blagajna.p12")
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "blagajna", "-keyalg", "EC",
            "-groupname", "secp256r1", "-dname", "CN=Blagajna MOB1", "-validity", "30", "-storetype", "PKCS12",
            "-keystore", p12.path, "-storepass", "geslo-p12", "-keypass", "geslo-p12",
        ).start().waitFor()
        // The start screen's choices sit in a scrollable list, so the register entry is scrolled
        // into view before signIn picks it by its text.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Dodatna blagajna"))
        appUnderTest.signIn("Dodatna blagajna")
        appUnderTest.openPage("Nastavitve")
        press("Uvozi")
        // Uvozi starts a picker for a result. The shadow takes the intent of that started activity
        // and answers it with RESULT_OK and the .p12's file Uri, as the system picker would after
        // a choice.
        shadowOf(rule.activity).let { it.receiveResult(it.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(p12))) }
        // With wrongFirst, a wrong password must show the error and import nothing. The field is
        // cleared afterwards because performTextInput would append the right password to the wrong
        // one.
        if (wrongFirst) {
            rule.onNodeWithText("Geslo potrdila").performTextInput("napacno")
            rule.onNodeWithText("Uvozi potrdilo").performClick()
            waitFor("Geslo potrdila ni pravilno ali datoteka ni potrdilo PKCS#12.")
            rule.onNodeWithText("Geslo potrdila").performTextClearance()
        }
        rule.onNodeWithText("Geslo potrdila").performTextInput("geslo-p12")
        rule.onNodeWithText("Uvozi potrdilo").performClick()
        // The success text carries the certificate's CN, Blagajna MOB1, from the keytool call
        // above.
        waitFor("Potrdilo Blagajna MOB1 je uvoženo in šifrirano na tem telefonu.")
        field("Profil še ni registriran")
        // The label is typed in lower case, and the invoice test later finds the device as P1 /
        // MOB1 and the number as P1-MOB1-1.
        type("Oznaka naprave (npr. MOB1)", "mob1")
        press("Shrani oznako")
        waitFor("Potrdilo pripravljeno")
    }

    /**
     * Passes the wrong password first, so a refused import must still leave the register able to
     * take the right one and become ready.
     */
    @Test
    fun importsTheCertificateAndTheRegisterIsReady() {
        readyRegister(wrongFirst = true)
        assertTrue(vm.state.cashRegisterReady)
    }

    @Test
    fun issuesOnTheRegistersLabelAndItsOwnCounter() {
        // Before the register is readied, the company already holds an issued invoice P1-1-7 on
        // device 1 of P1. The register's invoice must still come out as P1-MOB1-1, counted on its
        // own device from 1 and not continuing device 1's count.
        company.invoices += JSONObject().put("id", appUnderTest.portal.state.nextId()).put("number", "P1-1-7").put("status", "issued")
            .put("issueDate", LocalDate.now().toString()).put("recipientName", "Kupec d.o.o.").put("premiseId", "P1").put("deviceId", "1")
            .put("lines", JSONArray())
        readyRegister()
        rule.onNodeWithText("Računi").performClick()
        rule.onAllNodesWithText("Nov račun", useUnmergedTree = true).onFirst().performClick()
        waitFor("Osnutek računa")
        type("Naziv", "Kavarna Čebela")
        type("Opis", "Svetovanje")
        type("Cena €", "30")
        // The editor starts on P1 / 1, and the register's device is picked from the same menu
        // before saving.
        field("P1 / 1").performClick()
        rule.onNodeWithText("P1 / MOB1").performClick()
        rule.onNodeWithText("Shrani").performClick()
        waitFor("Osnutek je shranjen.")
        rule.onNodeWithText("Predogled").performClick()
        waitFor("Predogled · še ni izdano")
        rule.onNodeWithText("Izdaj / FURS").performClick()
        waitFor("Izdano · P1-MOB1-1")
        // The portal's stored copy must carry MOB1 as its deviceId, not just show it in the
        // number.
        assertEquals("MOB1", company.invoices.single { it.optString("number") == "P1-MOB1-1" }.optString("deviceId"))
    }

    /**
     * After removal, the view model reports the register as not ready, and a CertificateVault
     * built over the application returns no facts.
     */
    @Test
    fun removesTheCertificateAndTheRegisterIsNoLongerReady() {
        readyRegister()
        // readyRegister leaves the app on Nastavitve, where the Odstrani button sits.
        press("Odstrani")
        waitFor("Čaka nov certifikat")
        assertFalse(vm.state.cashRegisterReady)
        assertNull(CertificateVault(appUnderTest.app).facts())
    }
}
