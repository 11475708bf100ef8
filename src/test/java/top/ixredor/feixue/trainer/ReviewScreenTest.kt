/*
 * Drives ReviewScreen under Robolectric, inside the app theme, with AppStore as the only data
 * source. Each test first seeds AppStore with a played result or a note, then composes the screen
 * once, so seeding has to come before show. The screen's two callbacks only append FxRoute values
 * to pushed, which lets navigation be checked as a plain list. Because the screen is a lazy list,
 * every lookup of a row lower down goes through scrollTo before it is asserted or clicked.
 */
package top.ixredor.feixue.trainer

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.ixredor.feixue.trainer.core.FxResult
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.NoteItem
import top.ixredor.feixue.trainer.ui.FxRoute
import top.ixredor.feixue.trainer.ui.screens.ReviewScreen
import top.ixredor.feixue.trainer.ui.theme.FeiXueTheme

/** The review tab (tab 3): KPIs, the latest games with their diagnosis, notes, and its entries. */
@RunWith(RobolectricTestRunner::class)
class ReviewScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Collects the routes the entry and note callbacks would open, in click order; fresh clears it
     * before each test.
     */
    private val pushed = mutableListOf<FxRoute>()

    /**
     * AppStore is reached statically, so games and notes would carry over from one test to the
     * next without this reset.
     */
    @Before fun fresh() { Gate.init(); AppStore.reset(); pushed.clear() }

    // The callbacks AppRoot passes: they push the strategy and note pages.
    private fun show() = rule.setContent {
        FeiXueTheme {
            ReviewScreen(
                onEntryClick = { pushed += FxRoute.Sub("strategy") },
                onNoteClick = { type -> pushed += FxRoute.Sub("note", type) },
            )
        }
    }

    /**
     * A lazy list only composes the rows in view, so onNodeWithText fails for an off-screen row
     * until the one scrollable node has scrolled to a node containing the text.
     */
    private fun scrollTo(text: String) =
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))

    /** A played blind game on 贵州茅台 with no opening, a 10% hold rate and a 30% drawdown. */
    private fun play(returnPct: Double, rangePct: Double) = AppStore.applyResult(
        FxResult(
            name = "贵州茅台", code = "sh600519", startDate = "2024-01-02", endDate = "2024-03-01",
            coinDelta = 10_000.0 * returnPct, returnPct = returnPct, rangePct = rangePct, openCount = 0, openWinRate = 0.0,
            durationSec = 90, holdRate = 0.1, heavyRate = 0.0, maxDrawdown = 0.3, profitFactor = 0.0,
            bust = false, rich = false,
        ),
        "双盲训练", "blind",
    )

    /**
     * Return 0.12 against an instrument range of 0.05 gives the outperforming line +12.00% and
     * +7.00% (12 − 5); a hold rate of 0.1, a drawdown of 0.3 and openCount 0 give the other three
     * diagnosis lines.
     */
    @Test fun aPlayedGameShowsWithItsDiagnosis() {
        play(0.12, 0.05)
        show()
        rule.onNodeWithText("已复盘局数").assertExists()
        scrollTo("贵州茅台 SH600519")
        scrollTo("查看智能诊断")
        // The diagnosis is collapsed until this toggle is clicked, so its lines only exist after
        // the click.
        rule.onNodeWithText("查看智能诊断 ▼").performClick()
        scrollTo("跑赢标的自身涨跌")
        rule.onNodeWithText("· 本局收益 +12.00%，跑赢标的自身涨跌 +7.00%。").assertExists()
        rule.onNodeWithText("持仓率仅 10%", substring = true).assertExists()
        rule.onNodeWithText("最大回撤 30.0% 偏大", substring = true).assertExists()
        rule.onNodeWithText("本局没有开仓，属于纯观察局", substring = true).assertExists()
    }

    /**
     * Return 0.03 against a range of 0.10 leaves a difference of −7.00%, so the line uses the
     * comparison wording instead of the outperforming wording.
     */
    @Test fun aGainBelowTheInstrumentsMoveIsNotCalledOutperforming() {
        play(0.03, 0.10)
        show()
        scrollTo("查看智能诊断")
        rule.onNodeWithText("查看智能诊断 ▼").performClick()
        scrollTo("本局收益 +3.00%")
        rule.onNodeWithText("· 本局收益 +3.00%，与标的自身涨跌相比 -7.00%。").assertExists()
    }

    /**
     * With an empty store, both the games hint and the notes hint show, and the three entries push
     * strategy, the 长复盘 note page and the 特色 note page in that order.
     */
    @Test fun aNewUserSeesTheHintsAndTheEntriesPushTheirPages() {
        show()
        scrollTo("还没有可复盘的训练")
        scrollTo("还没有任何笔记")
        scrollTo("⚡ 快速认知复盘")
        rule.onNodeWithText("⚡ 快速认知复盘").performClick()
        rule.onNodeWithText("📖 全息系统训练").performClick()
        rule.onNodeWithText("特色笔记").performClick()
        assertEquals(listOf(FxRoute.Sub("strategy"), FxRoute.Sub("note", "长复盘"), FxRoute.Sub("note", "特色")), pushed)
    }

    /**
     * A stored note is listed with its content; 编辑 only navigates, while 删除 removes the note from
     * AppStore at once, and the list falls back to the empty-notes hint.
     */
    @Test fun aNoteInTheListOpensAndDeletes() {
        AppStore.addNote(NoteItem(type = "特色", title = "放量突破后的回踩", content = "等缩量再进"))
        show()
        scrollTo("放量突破后的回踩")
        rule.onNodeWithText("等缩量再进").assertExists()
        rule.onNodeWithText("编辑").performClick()
        // 编辑 opens the page of the note's own type, where the note is listed.
        assertEquals(listOf(FxRoute.Sub("note", "特色")), pushed)
        rule.onNodeWithText("删除").performClick()
        assertEquals(0, AppStore.notes.size)
        scrollTo("还没有任何笔记")
    }
}
