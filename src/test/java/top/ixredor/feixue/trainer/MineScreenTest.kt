/*
 * Drives the Mine tab under Robolectric and checks two things: its menu callbacks and how it
 * manages locally stored market data. storeBars writes bars and a stock row straight into KlineDb.
 * The setup resets the shared AppStore and clears the repository before each test. show() renders
 * MineScreen with an onOpen that appends a Sub route to pushed. Tests scroll the lazy list to a
 * text, click it, and compare pushed or StockRepository.cachedStocks with what the screen reports.
 * The two fetch tests wait up to 10 s and 60 s for an asynchronous result.
 */
package top.ixredor.feixue.trainer

import android.content.ContentValues
import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.KlineDb
import top.ixredor.feixue.trainer.data.StockRepository
import top.ixredor.feixue.trainer.ui.FxRoute
import top.ixredor.feixue.trainer.ui.screens.MineScreen
import top.ixredor.feixue.trainer.ui.theme.FeiXueTheme

/** Writes [n] daily bars of [code] into the local market data the way StockRepository stores them. */
internal fun storeBars(ctx: Context, code: String, name: String, n: Int = 30) {
    // Close starts at 10.0 and rises 0.1 per bar, so with n = 30 the closes run 10.0 to 12.9.
    // Open, high and low are fixed offsets from close, so every bar has low < open < close < high.
    val db = KlineDb(ctx).writableDatabase
    for (i in 0 until n) {
        val close = 10.0 + i * 0.1
        db.insert(KlineDb.T_KLINES, null, ContentValues().apply {
            // Day i + 1 of January 2024 is used as the date, so n must stay at 31 or below for the
            // dates to be real calendar days.
            put("code", code); put("date", "2024-01-%02d".format(i + 1))
            put("open", close - 0.05); put("close", close); put("high", close + 0.1); put("low", close - 0.1); put("volume", 1e6)
        })
    }
    // One stock row is written per call, after its bars; the screen's name and count come from
    // this row together with the bars.
    db.insert(KlineDb.T_STOCKS, null, ContentValues().apply { put("code", code); put("name", name) })
}

/** The Mine tab (tab 4): profile sections, the menu and the local market data. */
@RunWith(RobolectricTestRunner::class)
class MineScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Every route the screen asks to open is collected here in click order. The list is emptied in
     * fresh so each test starts with none.
     */
    private val pushed = mutableListOf<FxRoute>()
    private lateinit var ctx: Context

    /**
     * Gate.init supplies the Context. The store and repository are cleared so cached-stock counts
     * start at zero in each test.
     */
    @Before fun fresh() { ctx = Gate.init(); AppStore.reset(); StockRepository(ctx).clear(); pushed.clear() }

    // AppRoot passes onOpen = { key, arg -> push Sub(key, arg) }.
    private fun show() = rule.setContent { FeiXueTheme { MineScreen(onOpen = { k, a -> pushed += FxRoute.Sub(k, a) }) } }

    /**
     * Exactly one node with a scroll-to-index action must exist. The substring match lets partial
     * texts such as a count line be found.
     */
    private fun scrollTo(text: String) =
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))

    @Test fun eachMenuRowOpensItsPage() {
        show()
        rule.onNodeWithText("飞雪训练者").assertExists()
        // A linked map keeps insertion order. The final assertEquals compares lists in order, so
        // this order must match the order the clicks push routes.
        val rows = linkedMapOf(
            "训练数据" to "train_data", "我的段位" to "level", "活动与任务" to "task", "雪花币明细" to "coin",
            "赛季数据" to "season", "排行榜" to "rank", "策略库" to "strategy", "我的收藏" to "watchlist",
            "雪花重置卡" to "reset_card", "我的好友" to "friends", "会员特权" to "vip_privilege", "积分兑换" to "exchange",
            "PK 排行榜" to "pk_rank", "PK 记录" to "pk_history", "道具商城" to "props_shop", "离线 PK" to "offline_pk",
            "消息中心" to "messages", "设置中心" to "settings", "问题反馈" to "feedback", "关于飞雪训练" to "about",
        )
        // Each row is scrolled into view first, because the lazy list may not have composed rows
        // that are off screen.
        rows.keys.forEach { title ->
            scrollTo(title)
            rule.onNodeWithText(title).performClick()
        }
        // Every expected route carries the empty string as its argument, so menu rows open their
        // page with no argument.
        assertEquals(rows.values.map { FxRoute.Sub(it, "") }, pushed)
    }

    @Test fun deleteOneStockThenClearAll() {
        storeBars(ctx, "sh600519", "贵州茅台")
        storeBars(ctx, "sz000001", "平安银行")
        show()
        // With two stocks stored, the summary reads 2. The row text shows the code upper-cased,
        // the 30 bars, and the first and last dates written by storeBars.
        scrollTo("已缓存 2 只")
        scrollTo("贵州茅台")
        rule.onNodeWithText("SH600519 · 30 根 · 2024-01-01 ~ 2024-01-30").assertExists()
        // The first delete button is expected to belong to 贵州茅台, since only sz000001 must remain
        // afterwards.
        rule.onAllNodesWithText("删除")[0].performClick()
        scrollTo("已缓存 1 只")
        assertEquals(listOf("sz000001"), StockRepository(ctx).cachedStocks().map { it.code })
        // Clearing takes two taps: the first opens a confirmation, and onLast picks the confirming
        // button because the original 清空 text is still on screen.
        rule.onNodeWithText("清空").performClick()
        rule.onAllNodesWithText("清空").onLast().performClick()
        scrollTo("暂无缓存数据")
        assertTrue(StockRepository(ctx).cachedStocks().isEmpty())
    }

    // Needs the market-data stand-ins (stubs/run).
    @Test fun fetchOneCodeShowsTheResult() {
        show()
        scrollTo("行情数据管理")
        rule.onNode(hasSetTextAction()).performTextInput("600519")
        rule.onNodeWithText("采集").performClick()
        // The fetch finishes asynchronously, so the test polls for up to 10 s for the success text
        // before checking the repository.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("采集成功：贵州茅台", substring = true).fetchSemanticsNodes().isNotEmpty() }
        scrollTo("已缓存 1 只")
        // single() fails on zero or several cached stocks, so exactly one fetch must have been
        // stored.
        assertEquals("sh600519", StockRepository(ctx).cachedStocks().single().code)
    }

    // Needs the market-data stand-ins (stubs/run).
    @Test fun oneTapSamplesShowTheCount() {
        show()
        scrollTo("一键下载示例行情")
        rule.onNodeWithText("一键下载示例行情", substring = true).performClick()
        // Every sample code is fetched in turn, hence the longer 60 s wait.
        rule.waitUntil(60_000) { rule.onAllNodesWithText("只示例行情", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val n = StockRepository(ctx).cachedStocks().size
        assertTrue(n > 0)
        // The message reports stored stocks over SAMPLE_CODES.size. For example, 3 stored out of 5
        // codes must read 已下载 3/5, so fetches that fail lower only the first number.
        rule.onNodeWithText("已下载 $n/${StockRepository.SAMPLE_CODES.size} 只示例行情").assertExists()
    }
}
