package com.valmevia.dir.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InvDebugTest {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val c = ApplicationProvider.getApplicationContext<Context>()
            println("INVDBG before " + c.filesDir + " " + c.getSharedPreferences("dir_profile", 0).all + " " + System.identityHashCode(c.getSharedPreferences("dir_profile", 0)))
        }
    }).around(rule)
    private val vm get() = ViewModelProvider(rule.activity)[DirViewModel::class.java]

    private fun show(tag: String) { rule.waitForIdle(); println("INVDBG $tag " + rule.activity.filesDir + " " + rule.activity.getSharedPreferences("dir_profile", 0).all + " " + System.identityHashCode(rule.activity.getSharedPreferences("dir_profile", 0)) + " vm=" + System.identityHashCode(vm) + " " + vm.state.mode) }
    @Test fun a() { show("a0"); rule.onNodeWithText("Samostojno").performClick(); show("a1") }
    @Test fun b() { show("b0") }
    @Test fun c() { show("c0") }
}
