/*
 * Checks the rank page's month, week and trial boards, which come from MockData, and a season
 * board fed by FxCloud. open() resets the gate and AppStore, then renders RankScreen with a back
 * counter. at() returns a node's bounds so podium layout can be compared by position. The season
 * test submits a score to FxCloud and polls fetchRank until it appears before rendering, so the
 * board's first load already includes the entry.
 */
package top.ixredor.feixue.trainer

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.ixredor.feixue.trainer.core.FxCloud
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.MockData
import top.ixredor.feixue.trainer.ui.screens.RankScreen
import top.ixredor.feixue.trainer.ui.theme.FeiXueTheme

/** The rank page (Sub "rank") behind the gate. The last test needs the rank stub (run under `stubs/run`). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class RankScreenTest {
    @get:Rule val rule = createComposeRule()
    private var backs = 0

    private fun open() {
        Gate.init(); AppStore.reset()
        rule.setContent { FeiXueTheme { RankScreen(onBack = { backs++ }, onNavigate = {}) } }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * Requires exactly one node with the text; the bounds are in root coordinates.
     */
    private fun at(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot

    @Test fun monthAndWeekBoardsComeFromMockDataWithPodiumAndRules() {
        open()
        click("月榜")
        assertTrue(shown("本地榜单 · 该周期暂未接入在线数据"))
        MockData.monthRank.forEach { assertTrue(it.name, shown(it.name)) }
        click("周榜")
        MockData.weekRank.forEach { assertTrue(it.name, shown(it.name)) }
        // Picks a month-board name that is absent from the week board and checks that it
        // disappears after switching. first throws if every month name also appears on the week
        // board.
        assertFalse(shown(MockData.monthRank.first { r -> MockData.weekRank.none { it.name == r.name } }.name))
        // My position outside the cloud periods: this season's game count.
        assertTrue(shown("本季训练 0 场"))
        click("规则")
        MockData.rankRules.forEach { assertTrue(shown(it, substring = true)) }
        click("知道了")
        assertFalse(shown(MockData.rankRules[0], substring = true))
        // The first ‹ node is taken as the back arrow; one tap must call onBack exactly once.
        rule.onAllNodesWithText("‹")[0].performClick()
        assertEquals(1, backs)
    }

    @Test fun trialBoardRanksByBustMinusRichThenSmallerWealth() {
        open()
        click("周榜")
        click("试错英雄榜")
        // weekRank scores (bust − rich): 踏雪寻梅 −19, 初雪之人 −25, 破冰前行 −29, 雪落无声 −38, 北风卷地 −41.
        val podium = listOf("踏雪寻梅", "初雪之人", "破冰前行").map { at(it) }
        // First place sits leftmost, then second and third, all three on the same top line.
        assertTrue(podium[0].left < podium[1].left && podium[1].left < podium[2].left)
        assertTrue(podium.all { it.top == podium[0].top })
        // Fourth and fifth are listed below the podium, in score order.
        assertTrue(podium[0].bottom < at("雪落无声").top && at("雪落无声").top < at("北风卷地").top)
    }

    /** Needs the rank stub: the season board and my position come from FxCloud. */
    @Test fun seasonBoardShowsTheCloudEntriesAndMyRank() {
        Gate.init()
        // submitAsync returns before the score is stored, so the loop polls fetchRank up to 50
        // times, 100 ms apart, for about 5 s in all.
        FxCloud.submitAsync("雪榜测", 3, "踏雪行者", 34_567.0, 50.0, 2)
        for (i in 0 until 50) {
            // orEmpty treats a null result as no entries, so a failed fetch just leads to another
            // try.
            if (runBlocking { FxCloud.fetchRank(50) }.orEmpty().any { it.nick == "雪榜测" }) break
            Thread.sleep(100)
        }
        open()
        rule.waitUntil(10_000) { shown("雪榜测") }
        // The submitted score 34,567.0 must be shown with a thousands separator.
        assertTrue(shown("34,567"))
        assertTrue(shown("在线榜单 · 实时 · ${FxCloud.season()}", substring = true))
        // The player's own rank line is awaited separately, because it is loaded apart from the
        // board entries.
        rule.waitUntil(10_000) { shown("总榜第", substring = true) }
    }
}
