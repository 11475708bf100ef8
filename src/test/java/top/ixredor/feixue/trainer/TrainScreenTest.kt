/*
 * Composes TrainScreen on a phone-sized screen, where every navigation callback only appends the
 * route AppRoot would push to stack, so a test's clicks can be checked as one list. JUnit makes a
 * new instance for each test, so stack starts empty with no reset. Most tests call Gate.init and
 * then seed AppStore before compose. The designated-training tests rely on cacheStock, which also
 * calls Gate.init and writes bars and a name into KlineDb, and the workbook test installs testBook
 * through givenBook.
 */
package top.ixredor.feixue.trainer

import android.content.ContentValues
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.ixredor.feixue.trainer.core.FxWorkbookCloud
import top.ixredor.feixue.trainer.core.FxWorkbooks
import top.ixredor.feixue.trainer.core.WbQuestion
import top.ixredor.feixue.trainer.core.Workbook
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.KlineDb
import top.ixredor.feixue.trainer.data.TrainRecord
import top.ixredor.feixue.trainer.ui.FxRoute
import top.ixredor.feixue.trainer.ui.screens.TrainScreen
import top.ixredor.feixue.trainer.ui.theme.FeiXueTheme

/** The Train tab behind the gate, with the callbacks AppRoot passes (they push routes). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")   // a phone-sized screen: the pickers and the history sheet open at it
class TrainScreenTest {
    @get:Rule val rule = createComposeRule()
    private val stack = mutableListOf<FxRoute>()

    private fun compose() {
        rule.setContent {
            FeiXueTheme {
                // onStartMatch passes the mode's id, the bars preset and the loss preset into
                // FxRoute.Match, and drops its third argument.
                TrainScreen(
                    onOpenRank = { stack.add(FxRoute.Sub("rank")) },
                    onOpenLevel = { stack.add(FxRoute.Sub("level")) },
                    onStartMatch = { m, preset, _, lossPreset, start, end ->
                        stack.add(FxRoute.Match(m.id, bars = preset, preset = lossPreset, start = start, end = end))
                    },
                    onOpenTrainData = { stack.add(FxRoute.Sub("train_data")) },
                    onOpenWorkbook = { id -> stack.add(FxRoute.Sub("workbook", id)) },
                    onStartHistory = { code, name, period, anchor, days -> stack.add(FxRoute.History(code, name, period, anchor, days)) },
                )
            }
        }
    }

    // Brings the node into view first where it sits in a scrolling container.
    private fun click(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring = substring).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Counts every match and never throws, so it can test for absence and cases with several
     * matches, where onNodeWithText would fail.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * 12,000 coins and 7 sessions show up as the level name, the coin label and "已训练 7 局", without
     * the busted notice.
     */
    @Test fun homeShowsLevelStatsAndRankLines() {
        Gate.init()
        AppStore.updateUser { it.copy(snowCoin = 12_000.0, sessions = 7) }
        compose()
        assertTrue(shown("踏雪行者"))
        assertTrue(shown("雪花币"))
        assertTrue(shown("已训练 7 局", substring = true))
        assertTrue(shown("赛季榜", substring = true))
        assertTrue(shown("持仓时间 ⓘ"))
        assertTrue(!shown("处于破产状态", substring = true))
    }

    /**
     * 4,999 coins with no VIP put the home screen into its busted state, which offers the 2 held
     * reset cards.
     */
    @Test fun bustedPanelShowsBelowTheLine() {
        Gate.init()
        AppStore.updateUser { it.copy(snowCoin = 4_999.0, vip = false, resetCards = 2) }
        compose()
        assertTrue(shown("可使用雪花重置卡（持有 2 张）", substring = true))
    }

    @Test fun rankLevelAndTrainDataOpenTheirPages() {
        Gate.init()
        compose()
        click("赛季榜", substring = true)
        click("段位 ›", substring = true)
        click("已训练", substring = true)
        assertEquals(listOf(FxRoute.Sub("rank"), FxRoute.Sub("level"), FxRoute.Sub("train_data")), stack)
    }

    /**
     * Removing the saved blind options makes the tile go through its intro and then setup;
     * starting must store the options again and push Match with 250 bars.
     */
    @Test fun modeTileOpensIntroThenSetupWhichSavesOptionsAndStarts() {
        Gate.init()
        AppStore.modeOptions.remove("blind")
        compose()
        click("双盲训练")
        click("继续训练")
        click("250根K线")
        click("开始训练")
        assertEquals(listOf(FxRoute.Match("blind", 250)), stack)
        assertTrue(AppStore.modeOptions.containsKey("blind"))
    }

    /**
     * The futures tile opens no intro and its 暂未开放 button opens no setup, so no route is pushed.
     */
    @Test fun futuresModeStaysDisabled() {
        Gate.init()
        compose()
        click("期货训练")
        assertTrue(!shown("继续训练"))
        click("暂未开放")
        assertTrue(!shown("开始训练"))
        assertTrue(stack.isEmpty())
    }

    @Test fun workbookTabListsBooksAndOpensOne() {
        Gate.init()
        givenBook()
        compose()
        click("练习册")
        click("测试册")
        assertEquals(listOf(FxRoute.Sub("workbook", "wb_test")), stack)
    }

    /**
     * cacheStock calls Gate.init itself; the picked range covers the second to sixth cached bars,
     * five in all, so the route carries 5 bars with the stock's code and both dates.
     */
    @Test fun designatedTrainingStartsAMatchOnACachedStockAndRange() {
        cacheStock()
        compose()
        click("指定训练")
        click("请选择")
        click("贵州茅台")
        click("开始时间"); click("2024-01-03")
        click("结束时间"); click("2024-01-09")
        click("开始训练")
        assertEquals(listOf(FxRoute.Match("blind", 5, "sh600519", "2024-01-03", "2024-01-09")), stack)
    }

    /**
     * A start date after the end date shows an error and pushes nothing.
     */
    @Test fun designatedRangeMustNotEndBeforeItStarts() {
        cacheStock()
        compose()
        click("指定训练")
        click("请选择"); click("贵州茅台")
        click("开始时间"); click("2024-01-09")
        click("结束时间"); click("2024-01-03")
        click("开始训练")
        assertTrue(shown("开始日期不能晚于结束日期"))
        assertTrue(stack.isEmpty())
    }

    @Test fun historyTrainingTakesCodeNamePeriodAndAnchor() {
        Gate.init()
        compose()
        click("历史训练")
        click("继续训练")
        // The first editable field takes the code; the second one, filled after the name lookup,
        // takes the anchor date.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("sh600519")
        click("获取名称")
        // The name comes from the quote server (the stub), or the upper-case code without it.
        rule.waitUntil(15_000) { shown("获取名称") && !shown(" SH600519") }
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("2024-06-03")
        click("15分")
        click("开始训练")
        val h = stack.single() as FxRoute.History
        // The 15分 button maps to the period m15, and the day count stays at 1 when no other value
        // is chosen.
        assertEquals(listOf("sh600519", "m15", "2024-06-03", 1), listOf(h.code, h.period, h.anchor, h.days))
        assertTrue(h.name.isNotBlank())
    }

    /**
     * The records are cleared first so that the merged record is the only one, which lets single()
     * check that ★ set its star.
     */
    @Test fun recordsAreListedAndStarred() {
        Gate.init()
        AppStore.records.clear()
        AppStore.mergeRemoteRecords(listOf(TrainRecord(id = 1_700_000_000_000L, modeName = "测试模式", name = "测试记录", code = "sh600519")))
        compose()
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("测试记录"))
        click("★")
        assertTrue(AppStore.records.single().star)
    }

    // Eight daily bars of one stock, written the way StockRepository stores them.
    private fun cacheStock() {
        // Eight rows whose open, close, high and low rise by one for each bar, followed by the
        // name row that makes the stock show up in the picker.
        val db = KlineDb(Gate.init()).writableDatabase
        listOf("2024-01-02", "2024-01-03", "2024-01-04", "2024-01-05", "2024-01-08", "2024-01-09", "2024-01-10", "2024-01-11")
            .forEachIndexed { i, d ->
                db.insert("klines", null, ContentValues().apply {
                    put("code", "sh600519"); put("date", d); put("open", 10.0 + i); put("close", 10.5 + i)
                    put("high", 11.0 + i); put("low", 9.5 + i); put("volume", 1000.0)
                })
            }
        db.insert("stocks", null, ContentValues().apply { put("code", "sh600519"); put("name", "贵州茅台") })
    }

    private fun givenBook() {
        // FxWorkbookCloud.init fetches in the background: let it land first so it cannot replace this book.
        val until = System.currentTimeMillis() + 1_500
        // Polls every 50 ms for up to 1.5 seconds and then goes on even if the sync has not
        // finished.
        while (!FxWorkbookCloud.synced && System.currentTimeMillis() < until) Thread.sleep(50)
        FxWorkbooks.setRemote(listOf(testBook))
    }
}

/**
 * Shared with WorkbookScreenTest through internal visibility; the answers are option indexes, 1
 * (B) for the first question and 2 (C) for the second.
 */
internal val testBook = Workbook(
    "wb_test", "测试册", "第一行", "第二行", 0xFF7B4BFF, 0xFFB14BFF, 0xFFB14BFF, "入门",
    listOf(
        WbQuestion("q1", "形态", "题一", listOf("甲", "乙", "丙", "丁"), 1, "解析一"),
        WbQuestion("q2", "量价", "题二", listOf("子", "丑", "寅", "卯"), 2, "解析二"),
    ),
)
