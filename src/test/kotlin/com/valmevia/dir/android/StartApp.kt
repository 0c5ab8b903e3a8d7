/*
 * The start, as the host does it here: starts the portal stand-in, then MainActivity under
 * Robolectric, and shows the first screen as a person would see it, written to
 * target/start-screen.png, with its visible text printed. Run: see README "Start".
 */
package com.valmevia.dir.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.valmevia.dir.portal.PortalServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    // Started before the activity, so the app's first request already reaches the stand-in.
    private val portal = PortalServer.start(0).also { it.setSystemProperties() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Portal stand-in: https://${portal.host}/api/")
        println("Screen ${bitmap.width}x${bitmap.height}: ${png.absolutePath}")
        println(visibleText(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
        portal.stop()
    }

    private fun visibleText(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::visibleText)
}
