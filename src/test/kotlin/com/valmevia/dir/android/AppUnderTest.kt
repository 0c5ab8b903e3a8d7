/*
 * MainActivity under Robolectric with the portal stand-in, as the job tests start it, and the steps
 * that every job test takes the same way: wait for a text, sign in to the stand-in, bring a node of a
 * page's list into view, open a Več page.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.valmevia.dir.portal.PortalServer
import com.valmevia.dir.portal.PortalState
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.util.ReflectionHelpers

/**
 * The stand-in runs on a free port for one test. The view-model factory and FileProvider's roots
 * stay in static fields from the first test's Application, whose stored settings a later test would
 * then use: each test starts from its own empty install. [setUp] runs after these resets, before the
 * activity starts.
 */
class AppUnderTest(private val setUp: AppUnderTest.() -> Unit = {}) : TestRule {
    val portal: PortalServer = PortalServer.start(0).also { it.setSystemProperties() }
    val company get() = portal.state.companies[0]
    val app: Context get() = ApplicationProvider.getApplicationContext()
    val rule = createAndroidComposeRule<MainActivity>()
    val vm get() = ViewModelProvider(rule.activity)[DirViewModel::class.java]

    private val chain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            releaseUiDispatcher()
            ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
            ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
            listOf("dir_profile", "dir_session", "dir_portal_writes")
                .forEach { app.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
            setUp()
        }
    }).around(rule).around(object : ExternalResource() {
        override fun after() = portal.stop()
    })

    override fun apply(base: Statement, description: Description): Statement = chain.apply(base, description)

    fun waitFor(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Signs in with the seed login in [mode] and waits until [ready] holds (the session's data loaded). */
    fun signIn(mode: String = "Povezano z dIR 365", ready: () -> Boolean = { vm.state.session != null && !vm.state.loading }) {
        rule.onNodeWithText(mode).performClick()
        waitFor("Prijava v dIR")
        rule.onNodeWithText("E-pošta").performTextInput(PortalState.SEED_EMAIL)
        rule.onNodeWithText("Geslo").performTextInput(PortalState.SEED_PASSWORD)
        rule.onNodeWithText("Prijava").performClick()
        rule.waitUntil(30_000, ready)
    }

    /** Brings a node of the open page's list into the upper part of the view and returns it. */
    fun field(text: String): SemanticsNodeInteraction {
        val list = rule.onAllNodes(hasScrollAction()).onFirst()
        list.performScrollToNode(hasText(text))
        val bounds = list.fetchSemanticsNode().boundsInRoot
        val by = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top - (bounds.top + bounds.height / 4)
        if (by > 0) list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, by) }
        return rule.onNodeWithText(text)
    }

    fun openPage(label: String) {
        rule.onNodeWithText("Več").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        rule.onNodeWithText(label).performClick()
    }
}

/**
 * Robolectric empties the main looper after each test. When a background thread of the previous
 * test (a load still running as its activity closed) wrote app state just then, Compose's
 * AndroidUiDispatcher had posted its dispatch into that looper: the post is gone, but the dispatcher
 * still counts it as scheduled and never posts again in this JVM. Snapshot changes then stay
 * unapplied and no later test gets idle ("Compose did not get idle"). The lost post is made again.
 */
private fun releaseUiDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val lost = listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").filter { ReflectionHelpers.getField<Boolean>(dispatcher, it) }
    if (lost.isEmpty()) return
    lost.forEach { ReflectionHelpers.setField(dispatcher, it, false) }
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
}
