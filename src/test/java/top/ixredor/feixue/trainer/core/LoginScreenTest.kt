/*
 * Drives the login screen in gate mode under Robolectric. It types a username and password, then
 * presses login. It waits for the refusal text and checks that the shared FxUser flag stayed
 * logged out.
 */
package top.ixredor.feixue.trainer.core

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.ixredor.feixue.trainer.Gate
import top.ixredor.feixue.trainer.ui.screens.LoginScreen
import top.ixredor.feixue.trainer.ui.theme.FeiXueTheme

/** The login gate against the licence server stand-in, which refuses every account. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun loginShowsTheServersRefusal() {
        // Gate is set up before setContent, so the screen is composed after the gate exists.
        Gate.init()
        rule.setContent { FeiXueTheme { LoginScreen(onBack = {}, gateMode = true) } }
        rule.onNodeWithText("用户名").performTextInput("tester")
        rule.onNodeWithText("密码").performTextInput("123456")
        // More than one node reads 登录, so the click goes to the match at index 1.
        rule.onAllNodesWithText("登录")[1].performClick()
        // The refusal appears asynchronously, so the test polls for up to 5,000 ms. The substring
        // match lets the message carry more text around 登录被拒绝.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("登录被拒绝", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(FxUser.loggedIn)
    }
}
