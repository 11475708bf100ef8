/*
 * Composes HistoryTrainScreen alone under Robolectric and checks both a played session and the
 * no-data case. Before each test the gate init runs, the store is reset and the back counter is
 * cleared, so records and balances start from the reset state. show mirrors AppRoot's call with an
 * empty name and anchor. waitFor polls for up to 30 seconds because the bars arrive
 * asynchronously.
 */
package top.ixredor.feixue.trainer

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.ui.screens.HistoryTrainScreen
import top.ixredor.feixue.trainer.ui.theme.FeiXueTheme

/**
 * History (minute-bar) training, route History. Its market data comes from the stubs (stubs/run):
 * the first test needs them; the second passes with or without them.
 */
@RunWith(RobolectricTestRunner::class)
class HistoryTrainScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Counts onBack calls, so each test can check that 返回 pops exactly once.
     */
    private var back = 0

    @Before fun fresh() { Gate.init(); AppStore.reset(); back = 0 }

    // AppRoot: HistoryTrainScreen(code, name, period, anchor, days, onBack = pop).
    private fun show(code: String, period: String, days: Int) =
        rule.setContent { FeiXueTheme { HistoryTrainScreen(code, "", period, "", days, onBack = { back++ }) } }

    private fun waitFor(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun minuteBarsArePlayedAndSettledWithoutTouchingTheAccount() {
        show("sh600519", "m60", 2)
        waitFor("第 1/2 天")
        rule.onNodeWithText("空仓").assertExists()
        rule.onNodeWithText("买入").performClick()
        // Right after buying, the screen reports that a position bought today cannot be sold.
        rule.onNodeWithText("当日买入不可卖", substring = true).assertExists()
        repeat(3) { rule.onNodeWithText("持有").performClick() }     // 4 hourly bars a day: on to day 2
        rule.onNodeWithText("第 2/2 天").assertExists()
        rule.onNodeWithText("卖出").performClick()
        rule.onNodeWithText("空仓").assertExists()
        rule.onNodeWithText("结束").performClick()
        rule.onNodeWithText("结束训练").performClick()
        rule.onNodeWithText("历史训练结束").assertExists()
        val rec = AppStore.records.first()
        assertEquals("history", rec.modeId)
        assertEquals("历史训练", rec.modeName)
        assertEquals(1, rec.openCount)
        // A record is saved, yet the balance stays at the 10,000 expected after reset and sessions
        // stays 0.
        assertEquals(10_000.0, AppStore.user.snowCoin, 0.0)
        assertEquals(0, AppStore.user.sessions)
        rule.onNodeWithText("返回").performClick()
        assertEquals(1, back)
    }

    @Test fun noMinuteDataShowsAMessage() {
        show("sh688999", "m5", 1)     // a code the market data server does not know
        waitFor("未取到分钟行情")
        // A code without data writes no record.
        assertEquals(0, AppStore.records.size)
        rule.onNodeWithText("返回").performClick()
        assertEquals(1, back)
    }
}
