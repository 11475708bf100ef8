package top.ixredor.feixue.trainer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: splash with its countdown and update check, then the login gate. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsWithTheSplashThenTheLoginGate() {
        rule.onNodeWithText("雪落无声 · 静待花开").assertExists()
        rule.onNodeWithText("跳过", substring = true).assertExists()
        // The countdown pauses while the update dialog (from the update stub) is open: 稍后 closes it.
        repeat(80) {
            if (rule.onAllNodesWithText("欢迎使用飞雪训练").fetchSemanticsNodes().isNotEmpty()) return@repeat
            rule.onAllNodesWithText("稍后").fetchSemanticsNodes().firstOrNull()?.let { rule.onNodeWithText("稍后").performClick() }
            rule.mainClock.advanceTimeBy(200); Thread.sleep(20)
        }
        rule.onNodeWithText("欢迎使用飞雪训练").assertExists()
        rule.onNodeWithText("登录后继续使用 · 注册需授权码").assertExists()
    }
}
