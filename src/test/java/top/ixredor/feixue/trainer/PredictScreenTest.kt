/*
 * Tests the prediction page in three cases: a direction guess scored against hidden later bars and
 * saved to AppStore.predictions, a refusal when bars are too few, and a pattern scan that filters
 * stocks by the chosen rule. The private storeBars takes explicit closes (open equals close, high
 * and low ±1 %) and optional volumes, so each test shapes exactly the series it needs. The screen
 * loads asynchronously, so every test waits for a marker text before tapping.
 */
package top.ixredor.feixue.trainer

import android.content.ContentValues
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.KlineDb
import top.ixredor.feixue.trainer.ui.screens.PredictScreen
import top.ixredor.feixue.trainer.ui.theme.FeiXueTheme

@RunWith(RobolectricTestRunner::class)
class PredictScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Uses 28-day months: i = 28 maps to 2023-02-01. This mapping is what lets the test turn a
     * stored predictDate back into a bar index.
     */
    private fun date(i: Int) = "2023-%02d-%02d".format(1 + i / 28, 1 + i % 28)

    /** Daily bars written the way StockRepository stores them (tables klines and stocks). */
    private fun storeBars(ctx: Context, code: String, name: String, closes: List<Double>, volumes: List<Double> = closes.map { 1000.0 }) {
        // volumes defaults to 1000 per bar and must be at least as long as closes, or volumes[i]
        // throws.
        val db = KlineDb(ctx).writableDatabase
        closes.forEachIndexed { i, c ->
            db.insert("klines", null, ContentValues().apply {
                put("code", code); put("date", date(i)); put("open", c); put("close", c)
                put("high", c * 1.01); put("low", c * 0.99); put("volume", volumes[i])
            })
        }
        db.insert("stocks", null, ContentValues().apply { put("code", code); put("name", name) })
    }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun predictionIsRevealedAgainstHiddenBarsAndRecorded() {
        val ctx = Gate.init()
        // Closes swing between 8 and 12 with a sine, so the five-day outcome depends on where the
        // screen splits the series.
        val closes = List(90) { 10.0 + 2 * kotlin.math.sin(it * 0.5) }
        storeBars(ctx, "sh600519", "贵州茅台", closes)
        val before = AppStore.predictions.size
        rule.setContent { FeiXueTheme { PredictScreen() } }
        waitForText("提交并揭晓")
        // performScrollTo is needed because the buttons can lie below the visible part of the
        // page.
        rule.onNodeWithText("看跌").performScrollTo().performClick()
        rule.onNodeWithText("提交并揭晓").performScrollTo().performClick()
        waitForText("再来一题")
        assertEquals(before + 1, AppStore.predictions.size)
        val p = AppStore.predictions.first()
        assertEquals("看跌", p.direction)
        assertEquals(5, p.targetDays)
        // The hidden bar 5 days after the shown end is the target.
        val split = (0 until 90).first { date(it) == p.predictDate }
        // The shown series ends at split and the target is the close five bars later. The
        // prediction is judged correct only if that close is strictly lower, so an equal close
        // counts as wrong.
        assertEquals(closes[split], p.startPrice, 1e-9)
        assertEquals(closes[split + 5], p.endPrice!!, 1e-9)
        rule.onNodeWithText(if (closes[split + 5] < closes[split]) "判断正确" else "判断错误", substring = true).performScrollTo().assertExists()
        rule.onNodeWithText("再来一题").performScrollTo().performClick()
        waitForText("提交并揭晓")
        // Asking for a new question adds no record until it is submitted.
        assertEquals(before + 1, AppStore.predictions.size)
    }

    @Test fun tooLittleDataShowsMessage() {
        val ctx = Gate.init()
        // Forty flat bars are too few for a question, while the 90 bars of the previous test were
        // enough.
        storeBars(ctx, "sz000001", "平安银行", List(40) { 10.0 })
        rule.setContent { FeiXueTheme { PredictScreen() } }
        waitForText("本地行情不足")
        rule.onNodeWithText("提交并揭晓").assertDoesNotExist()
    }

    @Test fun patternScanListsStocksMeetingTheChosenRule() {
        val ctx = Gate.init()
        val flat = List(80) { 10.0 }
        // Strong day: last close +6%.
        storeBars(ctx, "sh600036", "招商银行", flat.dropLast(1) + 10.6)
        // Volume breakout: +1% on 2x the 20-day average volume.
        storeBars(ctx, "sh601318", "中国平安", flat.dropLast(1) + 10.1, List(79) { 1000.0 } + 2000.0)
        // Neither.
        storeBars(ctx, "sz000858", "五粮液", flat)
        // All three stocks share 79 flat bars at 10.0 and differ only in their last bar.
        rule.setContent { FeiXueTheme { PredictScreen() } }
        waitForText("形态选股")
        // The default rule must list only the +6 % stock. The +1 % stock falls short of it even
        // with doubled volume.
        rule.onNodeWithText("形态选股").performClick()
        waitForText("招商银行")
        rule.onNodeWithText("中国平安", substring = true).assertDoesNotExist()
        rule.onNodeWithText("五粮液", substring = true).assertDoesNotExist()
        // Under the volume rule only 中国平安 passes: 招商银行 rose on ordinary volume of 1000, and the
        // flat stock neither rose nor had extra volume.
        rule.onNodeWithText("放量突破").performClick()
        waitForText("中国平安")
        rule.onNodeWithText("招商银行", substring = true).assertDoesNotExist()
        rule.onNodeWithText("五粮液", substring = true).assertDoesNotExist()
    }
}
