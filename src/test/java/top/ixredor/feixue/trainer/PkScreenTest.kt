/*
 * Exercises the PK flows (matched, ranked and offline games) plus the rule and rank pages, using
 * bars seeded into the local database. A game test calls Gate.init for a Context and writes 200
 * bars for one stock with the private storeBars. It then renders a screen, picks a mode and the
 * first tier from MockData.pkTiers, trades or holds, ends the game, and waits for
 * AppStore.pkRecords or the user's PK stats to change. AppStore is never reset here, so each check
 * compares against values read before the game, and pkRecords.first() is taken as the newest
 * record.
 */
package top.ixredor.feixue.trainer

import android.content.ContentValues
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.KlineDb
import top.ixredor.feixue.trainer.data.MockData
import top.ixredor.feixue.trainer.ui.FxRoute
import top.ixredor.feixue.trainer.ui.screens.OfflinePkScreen
import top.ixredor.feixue.trainer.ui.screens.PkHistoryScreen
import top.ixredor.feixue.trainer.ui.screens.PkRankScreen
import top.ixredor.feixue.trainer.ui.screens.PkRuleScreen
import top.ixredor.feixue.trainer.ui.screens.PkScreen
import top.ixredor.feixue.trainer.ui.theme.FeiXueTheme

@RunWith(RobolectricTestRunner::class)
class PkScreenTest {
    @get:Rule val rule = createComposeRule()

    /** Daily bars written the way StockRepository stores them (tables klines and stocks). */
    private fun storeBars(ctx: Context, code: String, name: String, n: Int) {
        // Each next close is close × (1 + 0.03·sin(0.7·i)), so a bar moves at most 3 %. At i = 0
        // the sine is 0, so the first bar is flat at 10.0. High and low sit 1 % outside the
        // open/close range.
        val db = KlineDb(ctx).writableDatabase
        var close = 10.0
        for (i in 0 until n) {
            val next = close * (1 + 0.03 * kotlin.math.sin(i * 0.7))
            val cv = ContentValues().apply {
                // Months are treated as 28 days: i = 27 gives 2023-01-28 and i = 28 gives
                // 2023-02-01. The 200th bar, i = 199, gives 2023-08-04, so the dates stay valid
                // and ascending.
                put("code", code); put("date", "2023-%02d-%02d".format(1 + i / 28, 1 + i % 28))
                put("open", close); put("close", next); put("high", maxOf(close, next) * 1.01)
                put("low", minOf(close, next) * 0.99); put("volume", 1000.0 + i)
            }
            // The table names are written as literals here rather than through the KlineDb
            // constants used by MineScreenTest.
            db.insert("klines", null, cv)
            // Carrying close forward makes each bar open at the previous bar's close.
            close = next
        }
        db.insert("stocks", null, ContentValues().apply { put("code", code); put("name", name) })
    }

    /**
     * Polls for up to 10 s until any node contains the text, because the screens load bars and
     * settle games asynchronously.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Builds the tier button label from the first and third parts of the first tier, joined by " ·
     * ".
     */
    private val firstTier get() = MockData.pkTiers[0].let { "${it.first} · ${it.third}" }

    @Test fun matchPlayedToOutcomeSettlesStakeAndShowsInHistory() {
        val ctx = Gate.init()
        storeBars(ctx, "sh600519", "贵州茅台", 200)
        val coinBefore = AppStore.user.snowCoin
        val recordsBefore = AppStore.pkRecords.size
        rule.setContent {
            FeiXueTheme {
                // Only a Sub("pk_history") route swaps in the history page. Any other route passed
                // to onStart leaves PkScreen on screen.
                var sub by remember { mutableStateOf<FxRoute?>(null) }
                if (sub == FxRoute.Sub("pk_history")) PkHistoryScreen(onBack = { sub = null })
                else PkScreen(onRule = {}, onStart = { sub = it })
            }
        }
        rule.onNodeWithText("匹配赛").performClick()
        rule.onNodeWithText(firstTier).performClick()
        waitForText("买入")
        rule.onNodeWithText("买入").performClick()
        rule.onNodeWithText("结束").performClick()
        // Settlement is asynchronous, so the test waits for exactly one new record before reading
        // it.
        rule.waitUntil(10_000) { AppStore.pkRecords.size == recordsBefore + 1 }
        val rec = AppStore.pkRecords.first()
        assertEquals("匹配赛", rec.kind)
        // The first tier is expected to be recorded as the room 新手场.
        assertEquals("新手场", rec.room)
        // Win +1000, loss -1000 (floored at 0), draw 0.
        val expected = when (rec.result) { "胜" -> 1000.0; "负" -> -minOf(1000.0, coinBefore); else -> 0.0 }
        // For example, with a balance of 600, a loss is recorded as −600, not −1000, while a win
        // always adds 1000.
        assertEquals(expected, rec.delta, 1e-6)
        // The balance must move by exactly delta, so the positive fee checked next is not deducted
        // from snowCoin separately.
        assertEquals(coinBefore + expected, AppStore.user.snowCoin, 1e-6)
        assertTrue(rec.fee > 0)
        // The result dialog must appear before the records entry is tapped.
        waitForText("知道了")
        rule.onNodeWithText("记录").performClick()
        rule.onNodeWithText("PK 记录").assertExists()
        rule.onNodeWithText("匹配赛 · 新手场", substring = true).assertExists()
    }

    @Test fun rankedMatchCountsPkStats() {
        val ctx = Gate.init()
        storeBars(ctx, "sz000001", "平安银行", 200)
        val before = AppStore.user
        rule.setContent { FeiXueTheme { PkScreen(onRule = {}, onStart = {}) } }
        rule.onNodeWithText("排位赛").performClick()
        rule.onNodeWithText(firstTier).performClick()
        // No trade is placed; the game is ended straight away, which must still settle it.
        waitForText("结束")
        rule.onNodeWithText("结束").performClick()
        // The wait ends only when pkSessions rises by one, proving that ranked games feed the
        // user's PK stats.
        rule.waitUntil(10_000) { AppStore.user.pkSessions == before.pkSessions + 1 }
        val rec = AppStore.pkRecords.first()
        assertEquals("排位赛", rec.kind)
        // pkWin may rise only on a 胜 result; draws and losses leave it unchanged.
        assertEquals(before.pkWin + if (rec.result == "胜") 1 else 0, AppStore.user.pkWin)
    }

    @Test fun emptyStoreShowsMessageAndStartsNoMatch() {
        // No bars are written, so the match must be refused with the shortage message.
        Gate.init()
        val recordsBefore = AppStore.pkRecords.size
        rule.setContent { FeiXueTheme { PkScreen(onRule = {}, onStart = {}) } }
        rule.onNodeWithText("匹配赛").performClick()
        rule.onNodeWithText(firstTier).performClick()
        waitForText("本地行情不足")
        rule.onNodeWithText("买入").assertDoesNotExist()
        // An unchanged record count shows that no game was started or settled.
        assertEquals(recordsBefore, AppStore.pkRecords.size)
    }

    @Test fun offlinePkPlaysAgainstHistory() {
        val ctx = Gate.init()
        storeBars(ctx, "sh600036", "招商银行", 200)
        val recordsBefore = AppStore.pkRecords.size
        rule.setContent { FeiXueTheme { OfflinePkScreen(onBack = {}) } }
        rule.onNodeWithText("开始切磋").performClick()
        rule.onNodeWithText(firstTier).performClick()
        // Choosing 观望 places no trade before the game ends, which must still produce a record.
        waitForText("观望")
        rule.onNodeWithText("观望").performClick()
        rule.onNodeWithText("结束").performClick()
        rule.waitUntil(10_000) { AppStore.pkRecords.size == recordsBefore + 1 }
        assertEquals("离线PK", AppStore.pkRecords.first().kind)
    }

    @Test fun rulePageListsTiers() {
        Gate.init()
        rule.setContent { FeiXueTheme { PkRuleScreen(onBack = {}) } }
        // Each tier's third part, the same text used in its button label, must appear on the rule
        // page.
        MockData.pkTiers.forEach { rule.onNodeWithText(it.third).assertExists() }
    }

    @Test fun rankPageListsPkRanks() {
        Gate.init()
        rule.setContent { FeiXueTheme { PkRankScreen(onBack = {}) } }
        // The rank list scrolls, so each name is brought into view before its existence is
        // asserted.
        MockData.pkRanks.forEach { rule.onNode(hasScrollAction()).performScrollToNode(hasText(it.name)); rule.onNodeWithText(it.name).assertExists() }
    }
}
