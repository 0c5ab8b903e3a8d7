package com.valmevia.dir.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class InvDebugTest {
    private val portal = com.valmevia.dir.portal.PortalServer.start(0).also { it.setSystemProperties() }
    init { ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null) }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[DirViewModel::class.java]

    @Test fun b() {
        val company = portal.state.companies[0]
        company.invoices += org.json.JSONObject().put("id", 77).put("number", "P1-1-7").put("status", "issued").put("issueDate", java.time.LocalDate.now().toString())
            .put("recipientName", "Kupec d.o.o.").put("premiseId", "P1").put("deviceId", "1").put("lines", org.json.JSONArray()).put("grossCents", 100)
        rule.onNodeWithText("Povezano z dIR 365").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Prijava v dIR", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("E-pošta").performTextInput(com.valmevia.dir.portal.PortalState.SEED_EMAIL)
        rule.onNodeWithText("Geslo").performTextInput(com.valmevia.dir.portal.PortalState.SEED_PASSWORD)
        rule.onNodeWithText("Prijava").performClick()
        rule.waitUntil(15_000) { vm.state.session != null && !vm.state.loading }
        try { val f = runBlocking { vm.api.downloadAuthenticatedInvoicePdf(77, "en") }; println("INVDBG dl $f ${f.length()}") } catch (e: Throwable) { println("INVDBG dl " + e.stackTraceToString().take(2000)) }
        var done = false
        vm.prepareDocument(vm.state.invoices.first().copy(locale = "en")) { println("INVDBG ready $it"); done = true }
        try { rule.waitUntil(10_000) { done } } catch (e: Throwable) { println("INVDBG notready " + vm.state.error + " " + vm.state.loading) }
    }

    @Test fun a() {
        rule.onNodeWithText("Samostojno").performClick()
        rule.waitForIdle()
        val inv = vm.offline.saveInvoice(Invoice(recipientName = "X", lines = listOf(InvoiceLine(description = "d", unitCents = 100))))
        val f = try { runBlocking { vm.invoicePdf(inv) } } catch (e: Throwable) { println("INVDBG pdf " + e.stackTraceToString().take(2500)); null }
        println("INVDBG file $f ${f?.length()}")
        val file = java.io.File(rule.activity.cacheDir, "documents/x.pdf").apply { parentFile.mkdirs(); writeText("%PDF-1") }
        try { println("INVDBG uri " + FileProvider.getUriForFile(rule.activity, "${rule.activity.packageName}.fileprovider", file)) } catch (e: Throwable) { println("INVDBG uri " + e.stackTraceToString().take(1500)) }
        try { openDocument(rule.activity, file); println("INVDBG open ok " + org.robolectric.Shadows.shadowOf(rule.activity).peekNextStartedActivity()) } catch (e: Throwable) { println("INVDBG open " + e.stackTraceToString().take(1500)) }
    }
}
