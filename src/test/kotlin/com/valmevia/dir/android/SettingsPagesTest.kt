/*
 * The Več pages for the account and device through MainActivity, against the portal
 * stand-in where the job needs the portal, and the rules they rest on.
 */
package com.valmevia.dir.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.valmevia.dir.portal.AppRelease
import com.valmevia.dir.portal.PortalState
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    @get:Rule
    val appUnderTest = AppUnderTest()
    private val portal = appUnderTest.portal
    private val company get() = appUnderTest.company
    private val app get() = appUnderTest.app
    private val rule = appUnderTest.rule
    private val vm get() = appUnderTest.vm

    private fun waitFor(text: String) = appUnderTest.waitFor(text)

    /** Runs the action and waits for its message in the snackbar, holding the clock so that it stays. */
    private fun expectMessage(text: String, action: () -> Unit) {
        // With autoAdvance off, the snackbar's timeout cannot run out on its own; each poll
        // advances one frame, so the message appears and stays. finally turns the clock back on
        // even when the wait fails.
        rule.mainClock.autoAdvance = false
        try {
            action()
            rule.waitUntil(30_000) {
                rule.mainClock.advanceTimeByFrame()
                rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            rule.mainClock.autoAdvance = true
        }
    }

    /** A click through the node's click action where it has one (it may be outside the window), else a tap. */
    private fun SemanticsNodeInteraction.tap() {
        // Sending OnClick reaches a node scrolled out of the window, which a tap on its position
        // would miss.
        if (SemanticsActions.OnClick in fetchSemanticsNode().config) performSemanticsAction(SemanticsActions.OnClick) else performClick()
    }

    /**
     * onNodeWithText fails if the text matches more than one node.
     */
    private fun click(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).tap()

    private fun signIn() {
        click("Povezano z dIR 365")
        waitFor("Prijava v dIR")
        rule.onNodeWithText("E-pošta").performTextInput(PortalState.SEED_EMAIL)
        rule.onNodeWithText("Geslo").performTextInput(PortalState.SEED_PASSWORD)
        click("Prijava")
        // The test waits until vm has loaded the settings and has stopped loading, so pages opened
        // next show the portal's data.
        rule.waitUntil(30_000) { vm.state.settingsLoaded && !vm.state.loading }
    }

    private fun openPage(label: String) {
        click("Več")
        // The Več list is scrolled to the label first, since the entry may lie outside the visible
        // part.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(label))
        click(label)
    }

    /** Scrolls the open page to the node with this text and returns it. */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))
        .let { rule.onNodeWithText(text, substring = true) }

    private fun replaceText(label: String, text: String) {
        scrollTo(label).performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    /** Answers the picker that the page just opened with this file. */
    private fun pickFile(uri: Uri) {
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    @Test
    fun keepsTheIssuerSettingsOnThePhone() {
        // In Samostojno mode the settings are kept on the phone, and the test reads them back
        // through OfflineStore.
        click("Samostojno")
        openPage("Nastavitve")
        scrollTo("Naziv izdajatelja").performTextInput("Moje podjetje s.p.")
        // A due period of 400 days brings up the error and leaves the save button disabled; 15 is
        // accepted.
        replaceText("Privzeti rok (dni)", "400")
        scrollTo("Vnesite veljaven rok")
        scrollTo("Shrani na telefon").assertIsNotEnabled()
        replaceText("Privzeti rok (dni)", "15")
        scrollTo("Shrani na telefon").tap()
        rule.waitUntil(30_000) { OfflineStore(app).invoiceSettings().invoiceDefaultDueDays == 15 }
        assertEquals("Moje podjetje s.p.", OfflineStore(app).invoiceSettings().sellerName)
    }

    @Test
    fun savesTheCompanySettingsOnThePortal() {
        signIn()
        openPage("Nastavitve")
        // 9,555 is refused, while 9,5 is saved as 950 basis points, that is 9.5 × 100.
        replaceText("Privzeti DDV %", "9,555")
        scrollTo("Vnesite veljaven rok")
        replaceText("Privzeti DDV %", "9,5")
        scrollTo("Shrani na portal").tap()
        rule.waitUntil(30_000) { company.settings.getInt("invoiceDefaultVatBps") == 950 }
    }

    @Test
    fun transfersThePhonesPartnersAndCatalogueOnce() {
        // The portal already has Kupec d.o.o. with VAT id SI12345679. The phone's si 1234 5679
        // matches it, so only Nov kupec d.o.o. and the one item are transferred, and the portal
        // keeps its own name for the match.
        company.partners += JSONObject().put("id", 900).put("name", "Kupec d.o.o.").put("vatId", "SI12345679")
        OfflineStore(app).apply {
            savePartner(Partner(name = "Kupec d.o.o. (telefon)", vatId = "si 1234 5679"))
            savePartner(Partner(name = "Nov kupec d.o.o.", postal = "2000"))
            saveItem(CatalogueItem(code = "S1", name = "Svetovanje", unit = "h", unitCents = 5_000))
        }
        signIn()
        openPage("Nastavitve")
        scrollTo("Prenesi stranke in cenik na portal").tap()
        rule.onNodeWithText("Potrdite prenos").assertExists()
        expectMessage("Preneseno na portal: 1 strank in 1 postavk cenika.") { click("Potrdi prenos") }
        assertEquals(listOf("Kupec d.o.o.", "Nov kupec d.o.o."), company.partners.map { it.getString("name") })
        assertEquals(listOf("Svetovanje"), company.items.map { it.getString("name") })
    }

    @Test
    fun savesTheRegisterLabel() {
        signIn()
        openPage("Nastavitve")
        // A label made only of spaces leaves the save disabled; mob1 is stored as MOB1.
        scrollTo("Oznaka naprave (npr. MOB1)").performTextInput("  ")
        rule.onNodeWithText("Shrani oznako").assertIsNotEnabled()
        replaceText("Oznaka naprave (npr. MOB1)", "mob1")
        click("Shrani oznako")
        scrollTo("Oznaka naprave: MOB1")
        assertEquals("MOB1", vm.state.cashRegisterDevice)
    }

    @Test
    fun setsOutputAndPrinter() {
        signIn()
        openPage("Nastavitve")
        val node = scrollTo("Preizkusni izpis")
        // A test print with the current paper setting asks for a thermal format; after the switch
        // to 80 mm, the paper saved is "80".
        expectMessage("Izberite termalni format 80 mm ali 58 mm.") { node.tap() }
        scrollTo("Papir")
        click("A4")
        click("Termalni 80 mm")
        scrollTo("Shrani izpis").tap()
        assertEquals("80", vm.state.outputSettings.paper)
    }

    @Test
    fun refusesAMarketThatIsNotOpenYet() {
        click("Samostojno")
        openPage("Nastavitve")
        scrollTo("Podatkovna država")
        click("Slovenija", substring = true)
        waitFor("Hrvaška (še ni na voljo)")
        // Hrvaška is listed but refused, and the country stays SI.
        expectMessage("Hrvaška še ni na voljo") { click("Hrvaška (še ni na voljo)") }
        assertEquals("SI", vm.state.market.countryCode)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun setsTheCompanyIconOnThisPhone() {
        signIn()
        openPage("Nastavitve")
        scrollTo("Izberi ikono iz telefona").tap()
        // A text file is refused as an icon. Then a 64 × 64 PNG is served from a registered
        // content URI, and that URI is kept in dir_company_icons under si-company-<id>.
        pickFile(Uri.fromFile(File(app.cacheDir, "ikona.txt").apply { writeText("ni slika") }))
        waitFor("Izberite veljavno PNG ali JPEG sliko")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://com.valmevia.dir.test.files/ikona.png")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { png.toByteArray().inputStream() }
        click("Izberi ikono iz telefona")
        pickFile(uri)
        waitFor("Uporabi ikono iz portala")
        val icons = app.getSharedPreferences("dir_company_icons", Context.MODE_PRIVATE)
        assertEquals(uri.toString(), icons.getString("si-company-${company.id}", null))
    }

    @Test
    fun switchesTheDeviceBehaviour() {
        signIn()
        openPage("Nastavitve")
        scrollTo("Zaslon ostane vključen").tap()
        rule.waitUntil(30_000) { rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        val node = scrollTo("Plavajoči gumb dIR")
        // The overlay switch is refused until ShadowSettings allows drawing over other apps.
        expectMessage("Android še ni dovolil prikaza dIR nad drugimi aplikacijami.") { node.tap() }
        ShadowSettings.setCanDrawOverlays(true)
        click("Plavajoči gumb dIR nad drugimi aplikacijami")
        rule.waitUntil(30_000) { vm.state.overlayEnabled }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sendsAScreenshotToSupport() {
        signIn()
        openPage("Nastavitve")
        scrollTo("Gumb za pošiljanje posnetka zaslona podpori").tap()
        rule.onNodeWithContentDescription("Pošlji posnetek zaslona podpori").performClick()
        // The window is copied at the next frame, so the test lets the phone's clock run.
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); portal.state.supportScreenshots.isNotEmpty() }
        val screenshot = portal.state.supportScreenshots.single()
        assertEquals("more-settings", screenshot.surface)
        assertEquals(0xFF.toByte(), screenshot.bytes[0])
    }

    @Test
    fun readsBackASettingsSaveWithAnUnknownOutcome() {
        signIn()
        val journal = PortalWriteJournal(app)
        val values = InvoiceSettings(sellerName = "Obnovljeno d.o.o.", sellerTaxNo = "12345679").toJson()
        // begin followed by uncertain leaves a settings save with an unknown outcome in the
        // journal. The page shows its values and blocks a new save until Preberi shranjeno stanje
        // has read the outcome back and emptied the pending list.
        journal.uncertain(journal.begin(company.id, PortalState.SEED_EMAIL, "SI", "settings-admin.php", JSONObject().put("action", "save").put("values", values)))
        openPage("Nastavitve")
        rule.onNodeWithText("Preverite izid prejšnjega poskusa").assertExists()
        scrollTo("Obnovljeno d.o.o.")
        val node = scrollTo("Shrani na portal")
        expectMessage("Prejšnji izid 'save' še ni preverjen.") { node.tap() }
        scrollTo("Preberi shranjeno stanje · save").tap()
        rule.waitUntil(30_000) { journal.pending(vm.state.session, "SI").isEmpty() }
    }

    @Test
    fun listsTheTeam() {
        // The colleague is inactive and has the role sales; the list must show both, next to the
        // signed-in admin.
        val colleague = portal.state.addUser("peter@podjetje.test", "Peter Kos", "Geslo-peter-1").apply { active = false }
        company.members[colleague.id] = "sales"
        signIn()
        openPage("Uporabniki")
        waitFor("peter@podjetje.test · sales")
        rule.onNodeWithText("neaktiven").assertExists()
        rule.onNodeWithText("${PortalState.SEED_EMAIL} · admin").assertExists()
    }

    @Test
    fun showsTheUnpaidSubscription() {
        signIn()
        openPage("Naročnina")
        waitFor("unpaid")
        rule.onNodeWithText("Trenutni paket").assertExists()
        // With this subscription the session's edition is Me.
        assertEquals(DirEdition.Me, vm.state.session?.edition)
    }

    @Test
    fun refusesAnUpdateWhoseChecksumDoesNotMatch() {
        // The published checksum, 64 hex characters, does not match the bytes of "paket", so the
        // download is refused and no dir-47.apk is left in updates.
        portal.state.appRelease = AppRelease("0.4.14", 47, "paket".toByteArray(), sha256 = "ab".repeat(32))
        click("Samostojno")
        openPage("Posodobitev")
        click("Preveri posodobitve")
        waitFor("Na voljo je dIR 0.4.14.")
        click("Prenesi in preveri dIR 0.4.14")
        waitFor("Kontrolna vsota SHA-256 prenesenega paketa ne ustreza objavljeni.")
        assertFalse(File(app.cacheDir, "updates/dir-47.apk").exists())
    }

    @Test
    fun helpLeadsToTheUpdate() {
        click("Samostojno")
        openPage("Pomoč")
        rule.onNodeWithText("Podatkovna država").assertExists()
        scrollTo("Preveri posodobitve").tap()
        waitFor("Nameščena različica · koda ${BuildConfig.VERSION_CODE}")
        // The update server holds the installed release: nothing newer.
        click("Preveri posodobitve")
        waitFor("Nameščena je najnovejša različica.")
    }

    // The rules.

    @Test
    fun portalSettingsAreCheckedAndMadeCanonical() {
        val valid = InvoiceSettings(sellerName = "Prvo podjetje d.o.o.", invoiceNumberFormat = "year_sequence", invoiceDefaultVatBps = 2_200)
        // year_sequence is stored as year. 10_001 basis points and 3 year digits are both refused
        // with IllegalArgumentException.
        assertEquals("year", PortalSettingsPolicy.prepare(valid).invoiceNumberFormat)
        assertThrows(IllegalArgumentException::class.java) { PortalSettingsPolicy.prepare(valid.copy(invoiceDefaultVatBps = 10_001)) }
        assertThrows(IllegalArgumentException::class.java) { PortalSettingsPolicy.prepare(valid.copy(invoiceYearDigits = 3)) }
    }

    @Test
    fun aTransferSkipsWhatThePortalAlreadyHas() {
        val portalPartner = Partner(name = "Kupec d.o.o.", vatId = "SI12345679", taxNo = "12345679", email = "info@kupec.si", postal = "1000")
        // Going by these cases, partners match on the VAT id ignoring case and spaces, on the tax
        // number ignoring dashes, on the e-mail ignoring case and leading space, or on the name
        // together with the postal code. A different postal code with the same name does not
        // match.
        assertTrue(StandaloneTransferPolicy.samePartner(Partner(vatId = "si 1234 5679"), portalPartner))
        assertTrue(StandaloneTransferPolicy.samePartner(Partner(taxNo = "12-34-56-79"), portalPartner))
        assertTrue(StandaloneTransferPolicy.samePartner(Partner(email = " INFO@kupec.si"), portalPartner))
        assertTrue(StandaloneTransferPolicy.samePartner(Partner(name = "kupec d.o.o.", postal = "1000"), portalPartner))
        assertFalse(StandaloneTransferPolicy.samePartner(Partner(name = "Kupec d.o.o.", postal = "2000"), portalPartner))
        val item = CatalogueItem(code = "S1", name = "Svetovanje", unit = "h")
        // Items match on the code ignoring case, or on the name and unit ignoring case and
        // surrounding spaces; a different unit does not match.
        assertTrue(StandaloneTransferPolicy.sameItem(CatalogueItem(code = "s1", name = "Drugo"), item))
        assertTrue(StandaloneTransferPolicy.sameItem(CatalogueItem(name = " svetovanje", unit = "H"), item))
        assertFalse(StandaloneTransferPolicy.sameItem(CatalogueItem(name = "Svetovanje", unit = "kos"), item))
    }

    @Test
    fun anUpdateMustBeNewerAndFromTheUpdateHost() {
        // Going by these cases, the version code decides first, so 47 beats 46 even with a lower
        // name. With equal codes, the names are compared part by part as numbers, so 10 beats 9,
        // and a missing trailing part counts as equal, so 1.2.0 is not newer than 1.2.
        assertTrue(AppUpdatePolicy.isNewer("0.4.13", 46, "0.4.12", 47))
        assertFalse(AppUpdatePolicy.isNewer("0.4.13", 46, "0.5.0", 45))
        assertTrue(AppUpdatePolicy.isNewer("0.4.9", 0, "0.4.10", 0))
        assertFalse(AppUpdatePolicy.isNewer("1.2", 0, "1.2.0", 0))
        // Only HTTPS downloads from the portal's host are trusted, and a path containing .. is
        // refused.
        assertTrue(AppUpdatePolicy.isTrustedDownload("https://${portal.host}/app/dir-0.4.14.apk"))
        assertFalse(AppUpdatePolicy.isTrustedDownload("http://${portal.host}/app/dir-0.4.14.apk"))
        assertFalse(AppUpdatePolicy.isTrustedDownload("https://localhost:1/app/dir-0.4.14.apk"))
        assertFalse(AppUpdatePolicy.isTrustedDownload("https://${portal.host}/app/../dir.apk"))
    }

    @Test
    fun anUpdateWithAMatchingChecksumGoesOnToThePackageCheck() = runBlocking {
        val apk = "paket".toByteArray()
        portal.state.appRelease = AppRelease("0.4.14", 47, apk)
        val updater = HostedAppUpdater()
        val info = updater.check(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE).getOrThrow()!!
        // The checksum passes; the package check after it needs a signed APK, which cannot be built here.
        assertEquals("Preneseni paket ni veljaven paket Android.", updater.downloadAndVerify(app, info).exceptionOrNull()?.message)
        // With 0.4.14 / 47 installed, check finds nothing newer and returns null.
        assertNull(updater.check("0.4.14", 47).getOrThrow())
    }
}
