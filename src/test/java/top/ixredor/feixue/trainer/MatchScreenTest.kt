/*
 * Tests MatchScreen and its CandleChart under Robolectric in a plain ComponentActivity. fresh()
 * runs the gate init, resets AppStore and clears the stock store before each test, so a match has
 * local data only when a test first calls storeMoutai. show passes the blind mode with its stored
 * options, and setting a code with a date range turns it into a designated match. The done and
 * back counters tell which exit a test took.
 */
package top.ixredor.feixue.trainer

import android.content.ContentValues
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.ixredor.feixue.trainer.core.ChartPrefs
import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.core.FxModes
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.KLine
import top.ixredor.feixue.trainer.data.KlineDb
import top.ixredor.feixue.trainer.data.StockRepository
import top.ixredor.feixue.trainer.ui.charts.CandleChart
import top.ixredor.feixue.trainer.ui.screens.MatchScreen
import top.ixredor.feixue.trainer.ui.theme.FeiXueTheme

/** The match (route Match): a hidden stock from the local SQLite store, played bar by bar and settled. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")   // a phone-sized screen, so the result card fits without scrolling
class MatchScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var ctx: Context
    private var done = 0
    private var back = 0

    @Before fun fresh() { ctx = Gate.init(); AppStore.reset(); StockRepository(ctx).clear(); done = 0; back = 0 }

    /** 300 daily bars of 贵州茅台 written the way StockRepository stores them (a gentle wave). */
    private fun storeMoutai() {
        val db = KlineDb(ctx).writableDatabase
        // Month 0 is January in Calendar, so dates run one calendar day apart from 2020-01-01 with
        // no weekend gaps. %tF writes each date as yyyy-MM-dd.
        val day = java.util.Calendar.getInstance().apply { set(2020, 0, 1) }
        repeat(300) { i ->
            val c = 100 + 4 * kotlin.math.sin(i / 9.0)
            db.insert(KlineDb.T_KLINES, null, ContentValues().apply {
                put("code", "sh600519"); put("date", "%tF".format(day))
                put("open", c - 0.5); put("close", c); put("high", c + 1); put("low", c - 1); put("volume", 1e5)
            })
            day.add(java.util.Calendar.DAY_OF_MONTH, 1)
        }
        db.insert(KlineDb.T_STOCKS, null, ContentValues().apply { put("code", "sh600519"); put("name", "贵州茅台") })
    }

    // AppRoot: MatchScreen(FxModes.byId(id), bars, AppStore.optionsOf(id), preset, start, end, onBack = pop, onDone = pop + tab 4).
    private fun show(bars: Int = 50, options: FxMode.Options = AppStore.optionsOf("blind"), code: String? = null, start: String? = null, end: String? = null) =
        rule.setContent { FeiXueTheme { MatchScreen(FxModes.byId("blind"), bars, options, code, start, end, onBack = { back++ }, onDone = { done++ }) } }

    /**
     * The screen loads asynchronously, so tests poll for up to 10 seconds until some node contains
     * the text.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun chartTapsSelectAndClearAndSlowDragsAndPinchesMoveTheWindow() {
        // Sixty bars with open 10 and a close that cycles 10, 11, 12. Bar i = 59 gets the date
        // 2024-03-04.
        val bars = List(60) { i -> KLine("2024-%02d-%02d".format(i / 28 + 1, i % 28 + 1), 10.0, 10.0 + i % 3, 11.0 + i % 3, 9.0, 1e5) }
        var sel by mutableStateOf<Int?>(null)
        rule.setContent {
            FeiXueTheme {
                // initCount = 30 makes the first view hold bars 30 to 59, so slot 29 is bar 59.
                CandleChart(bars, Modifier.testTag("chart").fillMaxWidth().height(280.dp), prefs = ChartPrefs(initCount = 30, rightMargin = true),
                    selected = sel, onSelect = { sel = it })
            }
        }
        val chart = rule.onNodeWithTag("chart")
        val d = rule.density.density
        val w = chart.fetchSemanticsNode().size.width
        // Centre of visible slot i among n bars: the 4dp left pad, the 48dp axis and 4 right-margin slots.
        fun x(i: Int, n: Int) = 4 * d + (i + 0.5f) * (w - 52 * d) / (n + 4)
        chart.performTouchInput { click(Offset(x(29, 30), 100f)) }
        // Tapping the last slot selects the newest bar, index 59, and a second tap on the same
        // slot clears the selection.
        assertEquals(59, sel)
        chart.performTouchInput { click(Offset(x(29, 30), 100f)) }
        assertNull(sel)
        // A slow drag to the right, 3 px a move, still pans several bars into history.
        chart.performTouchInput { down(center); repeat(40) { moveBy(Offset(3f, 0f)) }; up() }
        // The drag moved 40 × 3 = 120 px. Tapping the last slot now lands on an older bar, and k
        // is the number of bars the window shifted.
        chart.performTouchInput { click(Offset(x(29, 30), 100f)) }
        val k = 59 - sel!!
        assertTrue("panned $k bars", k >= 3)
        // A slow pinch-in shows more bars, so the first slot's place now holds an older bar.
        chart.performTouchInput { pinch(center - Offset(100f, 0f), center - Offset(70f, 0f), center + Offset(100f, 0f), center + Offset(70f, 0f), 600) }
        // After the pan, the first visible bar was 30 − k. The pinch squeezes more bars into the
        // width, so slot 0, still located with n = 30, must now hold an older bar.
        chart.performTouchInput { click(Offset(x(0, 30), 100f)) }
        assertTrue("first bar ${sel}", sel!! < 30 - k)
    }

    @Test fun normalMatchIsPlayedSettledAndRevealed() {
        storeMoutai()
        show()
        waitFor("买入 100%")
        rule.onNodeWithText("双盲训练 · 未知标的").assertExists()
        rule.onNodeWithText("买入 100%").performClick()
        rule.onNodeWithText("持有").performClick()
        rule.onNodeWithText("卖出").performClick()
        rule.onNodeWithText("观望").performClick()
        // Auto-next would move on after the result; hold the clock to read it.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("结束").performClick()
        // Each 100 ms advance lets the confirm dialog, and then the result card, appear while the
        // clock is held.
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("结束并结算").performClick()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("本局结算").assertExists()
        rule.onNodeWithText("贵州茅台（600519）").assertExists()
        // One buy gives openCount 1. Unlike history and designated play, this match counts a
        // session and moves the balance by exactly the record's coinDelta.
        val rec = AppStore.records.first()
        assertEquals("blind", rec.modeId)
        assertEquals("双盲训练", rec.modeName)
        assertEquals(1, rec.openCount)
        assertEquals(1, AppStore.user.sessions)
        assertEquals(10_000.0 + rec.coinDelta, AppStore.user.snowCoin, 1e-6)
        rule.onNodeWithText("完成").performClick()
        rule.mainClock.advanceTimeBy(100)
        assertEquals(1, done)
    }

    @Test fun autoNextOpensTheNextStockAfterTheResult() {
        storeMoutai()
        show()
        waitFor("买入 100%")
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("结束").performClick()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("结束并结算").performClick()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("3 秒后自动进入下一局").assertExists()
        // Releasing the clock lets the three-second countdown run out, after which the second
        // round replaces the result card.
        rule.mainClock.autoAdvance = true
        waitFor("第 2 局")
        rule.onNodeWithText("本局结算").assertDoesNotExist()
        rule.onNodeWithText("买入 100%").assertExists()
    }

    @Test fun designatedMatchPlaysTheRangeAndLeavesTheAccount() {
        storeMoutai()
        // The stored dates are consecutive calendar days, so 2020-02-01 to 2020-02-20 holds 20
        // rows, matching the 20 根 shown.
        show(bars = 20, code = "sh600519", start = "2020-02-01", end = "2020-02-20")
        waitFor("指定训练 · 贵州茅台")
        rule.onNodeWithText("20 根").assertExists()
        rule.onNodeWithText("买入 100%").performClick()
        rule.onNodeWithText("结束").performClick()
        rule.onNodeWithText("结束并结算").performClick()
        rule.onNodeWithText("指定训练结束").assertExists()
        rule.onNodeWithText("2020-02-01 ~ 2020-02-20").assertExists()
        rule.onNodeWithText("指定训练不计入账户与排名").assertExists()
        // A designated match writes a record but leaves coins and sessions as they were after
        // reset.
        assertEquals(10_000.0, AppStore.user.snowCoin, 0.0)
        assertEquals(0, AppStore.user.sessions)
        assertTrue(AppStore.records.first().modeName.contains("指定"))
        rule.onNodeWithText("完成").performClick()
        assertEquals(1, done)
    }

    @Test fun noMatchWithoutLocalData() {
        // Nothing was stored, so the screen reports no local data and saves no record.
        show()
        waitFor("本地暂无 A 股行情")
        rule.onNodeWithText("返回").performClick()
        assertEquals(1, back)
        assertEquals(0, AppStore.records.size)
    }

    @Test fun bustedAccountPausesTraining() {
        storeMoutai()
        // The balance is set to 3,000 before the screen opens. The screen then pauses training and
        // hides the buy button.
        AppStore.updateUser { it.copy(snowCoin = 3_000.0) }
        show()
        waitFor("训练暂停")
        rule.onNodeWithText("买入 100%").assertDoesNotExist()
    }

    @Test fun landscapeOptionTurnsTheHostAndRestoresPortraitOnLeave() {
        storeMoutai()
        var shown by mutableStateOf(true)
        val options = AppStore.optionsOf("blind").copy(landscape = true)
        // shown lets the test remove MatchScreen from composition and check what it restores on
        // leaving.
        rule.setContent { FeiXueTheme { if (shown) MatchScreen(FxModes.byId("blind"), 50, options, null, null, null, {}, {}) } }
        rule.waitForIdle()
        // While MatchScreen is composed with landscape = true, the activity requests sensor
        // landscape. Once it is disposed, the activity requests portrait again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, rule.activity.requestedOrientation)
        shown = false
        rule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rule.activity.requestedOrientation)
    }
}
