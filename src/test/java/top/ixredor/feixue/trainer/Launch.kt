package top.ixredor.feixue.trainer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a user would: launches [MainActivity] under Robolectric, follows the steps in
 * -Dsteps (separated by ";"): `wait:MS`, `tap:TEXT`, `type:FIELD=VALUE`, `shot:NAME`; then prints
 * the visible texts and writes target/NAME.png. Not a test (surefire skips it unless asked).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        val steps = System.getProperty("steps").orEmpty().ifBlank { "wait:6000;shot:start" }
        for (step in steps.split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (verb, arg) = step.substringBefore(':') to step.substringAfter(':')
            println("== $step")
            when (verb) {
                "wait" -> { rule.mainClock.advanceTimeBy(arg.toLong()); Thread.sleep(minOf(arg.toLong(), 3000L)); rule.waitForIdle() }
                // An exact match first, else a part of a text; of several, the last (a button below its tab).
                "tap" -> (rule.onAllNodesWithText(arg).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
                    ?: rule.onAllNodesWithText(arg, substring = true)).onLast().performSemanticsAction(SemanticsActions.OnClick)
                // The field whose label is exactly FIELD (密码, not 确认密码), else the one that holds it.
                "type" -> arg.substringBefore('=').let { f ->
                    rule.onAllNodes(hasSetTextAction() and hasText(f)).takeIf { it.fetchSemanticsNodes().size == 1 }?.onFirst()
                        ?: rule.onNodeWithText(f, substring = true)
                }.performTextInput(arg.substringAfter('='))
                "shot" -> shot(arg)
                else -> println("unknown step $step")
            }
            rule.waitForIdle()
        }
    }

    private fun shot(name: String) {
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            n.children.forEach(::walk)
        }
        // A dialog is a root of its own, so every root is read.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        println("TEXTS $name: " + texts.joinToString(" | "))
        val v = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG target/$name.png")
    }
}
