/*
 * The taxi workspace through MainActivity, behind the licence: a portal trip from the
 * order form through the GPS meter to the payment link, the local tariff, and a running trip that
 * comes back after a restart, stopped or cancelled. The test stands in for the system: it runs the
 * service intents the screen sends, and feeds location fixes through Robolectric's location manager.
 */
package com.valmevia.dir.android

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.valmevia.dir.portal.DeviceAssignment
import com.valmevia.dir.portal.PortalState
import com.valmevia.dir.portal.TaxiJob
import com.valmevia.dir.portal.taxi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.valmevia.dir.portal.WorkspaceGrant as PortalGrant

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h900dp")
class TaxiWorkspaceTest {
    /**
     * The lambda given to AppUnderTest resets the shared TaxiMeterRuntime to an empty
     * TaxiMeterState, the same reset stop() makes after each test, so no trip stage from one test
     * reaches the next.
     */
    @get:Rule
    val appUnderTest = AppUnderTest { TaxiMeterRuntime.update(TaxiMeterState()) }
    private val portal = appUnderTest.portal
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val rule = appUnderTest.rule
    private val vm get() = appUnderTest.vm

    /**
     * TaxiMeterRuntime is reached statically rather than through the activity, so without this
     * reset a Tracking or Completed stage would carry into the next test.
     */
    @After
    fun stop() = TaxiMeterRuntime.update(TaxiMeterState())

    /**
     * Polls condition for up to 30 s. On timeout the ComposeTimeoutException becomes an
     * AssertionError whose message is the printed semantics tree, so a failed wait shows what the
     * screen held.
     */
    private fun until(condition: () -> Boolean) = try {
        // The service's coroutines resume on the main looper, which waitUntil alone does not run.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError(rule.onRoot().printToString(), e)
    }

    /**
     * Passes as soon as any node's text contains text as a substring, so a label inside a longer
     * line counts. Unlike until, it does not idle the main looper.
     */
    private fun waitFor(text: String) = try {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown\n" + rule.onRoot().printToString(), e)
    }

    /** The node once shown, scrolled into the list first where the list has not composed it yet. */
    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // The wait ends when the matcher is composed, or when scrolling the first scrollable
        // container to it succeeds. The scroll fails while no such item exists, so the loop keeps
        // polling.
        try {
            rule.waitUntil(30_000) {
                rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() ||
                    runCatching { rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(matcher) }.isSuccess
            }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("$matcher not shown\n" + rule.onRoot().printToString(), e)
        }
        // onFirst accepts several matches and takes the first in tree order.
        return rule.onAllNodes(matcher).onFirst()
    }

    /** Clicks the enabled button (or row) with this text, scrolled clear of the bottom bar where it sits in a list. */
    private fun click(text: String) = node(hasText(text) and hasClickAction() and isEnabled()).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * The field is found by its label, then emptied before typing, so a value already in it is
     * replaced rather than appended to.
     */
    private fun type(label: String, text: String) = node(hasText(label) and hasSetTextAction()).run { performTextClearance(); performTextInput(text) }

    private fun openTaxi() {
        // The switcher's content description names the current workspace. This works only while
        // Invoicing is shown, as it is after standaloneTaxi or sign-in.
        rule.onNode(hasContentDescription("${DeviceWorkspace.Invoicing.title} · Zamenjaj vmesnik")).performClick()
        click(DeviceWorkspace.Taxi.title)
    }

    private fun standaloneTaxi() {
        // Standalone mode opens on invoicing, and "Izdani" marks that screen as up before the
        // switch.
        click("Samostojno")
        waitFor("Izdani")
        openTaxi()
    }

    /** The next intent the screen sent to TaxiTrackingService. */
    private fun serviceIntent(action: String): Intent {
        // waitForIdle lets the click's effects land first, so the intent is already queued when it
        // is read.
        rule.waitForIdle()
        // generateSequence stops at the first null, so this drains every service start queued so
        // far and keeps the most recent one. With none queued, last() throws
        // NoSuchElementException.
        val intent = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(action, intent.action)
        return intent
    }

    /**
     * Degrees of latitude in one metre: fix() adds metres * metre to latitude 46.0 at a fixed
     * longitude, so two fixes lie that many metres apart along the meridian.
     */
    private val metre = 1 / 111_194.93

    /**
     * Each fix has 5 m accuracy and carries at as both wall time and realtime. at % 1_000_000_000L
     * * 1_000_000 turns milliseconds into nanoseconds, so fixes 120_000 ms apart are 120 s apart
     * on both clocks. Idling the main looper delivers each fix before the next is sent.
     */
    private fun fix(metres: Double, at: Long) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.0 + metres * metre; longitude = 14.5; accuracy = 5f; time = at
            elapsedRealtimeNanos = at % 1_000_000_000L * 1_000_000 })
        .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Writes an active trip straight into TaxiTripStore before the taxi screen opens, so the
     * screen has a running trip to bring back. The trip is in Tracking, started 60 s ago, with 60
     * s elapsed and moving and 3_000 m on both distance counters.
     */
    private fun runningTrip() = TaxiTripStore(app).saveActive(TaxiMeterState(stage = TaxiMeterStage.Tracking, sessionId = "t1", passenger = "Ana",
        origin = "Bled", destination = "Lesce", startedAtMillis = System.currentTimeMillis() - 60_000, elapsedMillis = 60_000,
        movingMillis = 60_000, actualDistanceMetres = 3_000.0, billableDistanceMetres = 3_000.0, acceptedFixes = 4))

    /** Signs in with the taxi workspace assigned to this phone and opens it. */
    private fun portalTaxi() {
        // The grant named "taxi" carries an assignment to this phone's installationId, so after
        // sign-in the taxi licence is held without the assign step.
        portal.state.companies[0].workspaceGrants += PortalGrant("taxi").apply {
            assignments += DeviceAssignment(portal.state.nextId(), vm.state.installationId, "Ta telefon")
        }
        // Fine location is granted up front, so starting the meter is not held up by a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click("Povezano z dIR 365")
        waitFor("Prijava v dIR")
        type("E-pošta", PortalState.SEED_EMAIL)
        type("Geslo", PortalState.SEED_PASSWORD)
        click("Prijava")
        // Waiting for a session and for loading to end puts the portal data, including this
        // phone's grant, in vm.state before the workspace opens.
        rule.waitUntil(30_000) { vm.state.session != null && !vm.state.loading }
        openTaxi()
        // "DODELJENA NAPRAVA" confirms that the licence check saw the assignment.
        waitFor("DODELJENA NAPRAVA")
    }

    @Test
    fun aPortalTripRunsFromTheOrderFormThroughTheMeterToThePaymentLink() {
        portalTaxi()
        // The portal's rate arrives and is chosen for a new trip.
        waitFor("Mestna tarifa")
        waitFor("Nova vožnja")
        type("Stranka", "Ana")
        type("Prevzem", "Ljubljana")
        type("Cilj", "Kranj")
        click("Začni vožnjo")
        // until idles the main looper, which the start's coroutines need in order to reach
        // Tracking.
        until { TaxiMeterRuntime.state.value.stage == TaxiMeterStage.Tracking }
        // single() asserts that starting the trip created exactly one job on the portal. The job's
        // fields are read again later, as the app updates it.
        val job = portal.state.companies[0].taxi(portal.state).jobs.single()
        assertEquals("Ana" to "running", job.customerName to job.meterState)

        // The START intent the screen sent builds the service, which then gets create() and one
        // startCommand, as the system would give it.
        val service = Robolectric.buildService(TaxiTrackingService::class.java, serviceIntent(TaxiTrackingService.ACTION_START)).create().startCommand(0, 1)
        // Fix times are set relative to the trip's start, so the time between fixes is exact.
        val start = TaxiMeterRuntime.state.value.startedAtMillis
        // The first fix sits at the start point one second in. The second lies 2 km north, 120 s
        // later, making the meter's distance 2 km.
        fix(0.0, start + 1_000)
        fix(2_000.0, start + 121_000)
        fix(90_000.0, start + 122_000) // 88 km in a second: dropped
        waitFor("Sprejeti popravki")
        // The shown distance is the 2 km alone, so the third fix added nothing.
        waitFor(formatTaxiDistance(2_000.0))
        // The portal job's distance must land within 10 m of 2_000.
        rule.waitUntil(30_000) { job.distanceM in 1_990..2_010 }

        // The first click asks to stop; taxiStopButtonLabel is the button that confirms it.
        click("Ustavi taksimeter")
        click(taxiStopButtonLabel)
        // The same service instance receives the STOP intent as its second start command.
        service.withIntent(serviceIntent(TaxiTrackingService.ACTION_STOP)).startCommand(0, 2)
        until { TaxiMeterRuntime.state.value.stage == TaxiMeterStage.Completed }
        // 3,00 base + 2 km at 1,50 + one second waiting at 0,35 a minute, rounded up: the portal's fare.
        node(hasText(eur(601)))
        // The same 601 cents reach the portal job.
        assertEquals(601L, job.amountCents)
        // The payment action starts an ACTION_VIEW activity, which the shadow records instead of
        // launching.
        click("Schedule passenger payment")
        rule.waitUntil(30_000) { shadowOf(app).peekNextStartedActivity() != null }
        val link = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertTrue(link.dataString!!, link.dataString!!.startsWith("https://${portal.host}/api/service-pay.php?id=${job.id}&t="))
    }

    @Test
    fun aNewTripAfterAFinishedPortalOrderTakesTheTypedCustomer() {
        // book is the portal's taxi book, so a job added here exists before sign-in.
        val book = portal.state.companies[0].taxi(portal.state)
        // A pending portal order for Boris from Bled to Lesce, on the first rate. The trip below
        // runs this order.
        book.jobs += TaxiJob(portal.state.nextId(), "Boris", "Bled", "Lesce", book.rates[0], 5_000)
        portalTaxi()
        node(hasText("Naročilo s portala") and hasClickAction()).performClick()
        // hasAnyAncestor(isPopup()) picks the entry in the order menu rather than a text that
        // reads the same elsewhere.
        rule.onNode(hasText("Bled → Lesce") and hasAnyAncestor(isPopup())).performClick()
        click("Začni vožnjo")
        until { TaxiMeterRuntime.state.value.stage == TaxiMeterStage.Tracking }
        // Only create() runs here. The START command is never delivered, so the STOP below is the
        // service's first command.
        val service = Robolectric.buildService(TaxiTrackingService::class.java, serviceIntent(TaxiTrackingService.ACTION_START)).create()
        click("Ustavi taksimeter")
        click(taxiStopButtonLabel)
        service.withIntent(serviceIntent(TaxiTrackingService.ACTION_STOP)).startCommand(0, 1)
        // "New trip" clears the finished trip and returns to the order form.
        click("New trip")
        // The finished order leaves the list once the portal is read again.
        waitFor("Tarifa dIR 365")
        type("Stranka", "Ana")
        type("Prevzem", "Ljubljana")
        type("Cilj", "Kranj")
        click("Začni vožnjo")
        until { TaxiMeterRuntime.state.value.stage == TaxiMeterStage.Tracking }
        // The typed trip made a second job instead of reusing Boris's finished order, and the
        // meter's passenger is the typed one.
        assertEquals(listOf("Boris", "Ana"), book.jobs.map { it.customerName })
        assertEquals("Ana", TaxiMeterRuntime.state.value.passenger)
    }

    @Test
    fun theLocalTariffKeepsValidEditsAndRefusesAMistakeWhileTheLicenceHoldsTheStart() {
        // Without the portal the taxi licence is missing, which "POTREBNA AKTIVACIJA" shows.
        standaloneTaxi()
        waitFor("POTREBNA AKTIVACIJA")
        click("Uredi tarifo")
        // "2,1" with a decimal comma is stored as 210 cents per kilometre.
        type("Cena na km (€)", "2,1")
        rule.waitUntil(30_000) { TaxiTripStore(app).tariff().perKilometreCents == 210L }
        // "5,-" does not parse, so the error shows and the stored minimum stays at 400 cents.
        type("Najnižja cena (€)", "5,-")
        waitFor("Neveljavna vrednost, ni shranjena.")
        assertEquals(400L, TaxiTripStore(app).tariff().minimumFareCents)
        type("Prevzem", "Bled")
        type("Cilj", "Lesce")
        // Pickup and destination are filled in, yet the start stays disabled while the licence is
        // missing.
        node(hasText("Začni vožnjo") and hasClickAction()).assertIsNotEnabled()
    }

    @Test
    fun aRunningTripComesBackAfterARestartAndItsFareGoesIntoTheHistoryAndAnInvoice() {
        // The trip is written before the workspace opens, as if it were left over from before a
        // restart.
        runningTrip()
        standaloneTaxi()
        // 3,00 base + 3 km at 1,50.
        waitFor(eur(750))
        // Opening the workspace with a running trip sends START again. Only create() runs, so STOP
        // is the service's first command.
        val service = Robolectric.buildService(TaxiTrackingService::class.java, serviceIntent(TaxiTrackingService.ACTION_START)).create()
        click("Ustavi taksimeter")
        click(taxiStopButtonLabel)
        service.withIntent(serviceIntent(TaxiTrackingService.ACTION_STOP)).startCommand(0, 1)
        click("New trip")
        node(hasText("Zadnje vožnje"))
        // Stopping moved the trip out of the active slot.
        assertNull(TaxiTripStore(app).active())
        // The history row for the trip opens an invoice for it.
        click("Bled → Lesce")
        rule.waitUntil(30_000) { vm.state.selectedInvoice != null }
        val invoice = vm.state.selectedInvoice!!
        // The invoice goes to the trip's passenger, with a single line at the 750-cent fare.
        assertEquals("Ana" to 750L, invoice.recipientName to invoice.lines.single().unitCents)
    }

    @Test
    fun aCancelledTripLeavesNoHistory() {
        runningTrip()
        standaloneTaxi()
        // The first click opens the confirmation; the second confirms the cancel.
        click("Preklic vožnje")
        click("Prekliči vožnjo")
        // The CANCEL intent goes to a new service as its first command.
        Robolectric.buildService(TaxiTrackingService::class.java, serviceIntent(TaxiTrackingService.ACTION_CANCEL)).create().startCommand(0, 1)
        waitFor("Začni vožnjo")
        assertNull(TaxiTripStore(app).active())
        // A cancelled trip clears the active slot and adds nothing to the stored trips.
        assertEquals(0, TaxiTripStore(app).trips().size)
    }
}
