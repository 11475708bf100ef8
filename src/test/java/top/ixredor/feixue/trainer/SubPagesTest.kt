/*
 * Opens SubScreenHost directly with an FxRoute.Sub key and argument, in the way AppRoot does, and
 * records onBack calls and pushed routes. Each test resets AppStore, seeds it where needed (games
 * through applyResult, notes, locally stored bars), opens one page, drives its forms with text
 * input and clicks, and then checks AppStore as well as the rendered text. One test keeps a single
 * composition and switches the route through Compose state, so that every key is shown to render a
 * page of its own. The feedback and about tests reach a remote service asynchronously and poll
 * with waitUntil.
 */
package top.ixredor.feixue.trainer

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.ixredor.feixue.trainer.core.FxResult
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.NoteItem
import top.ixredor.feixue.trainer.ui.FxRoute
import top.ixredor.feixue.trainer.ui.screens.SubScreenHost
import top.ixredor.feixue.trainer.ui.theme.FeiXueTheme

/** SubScreenHost and the pages of the review tab and the Mine menu, opened as AppRoot opens them. */
@RunWith(RobolectricTestRunner::class)
class SubPagesTest {
    @get:Rule val rule = createComposeRule()
    private val pushed = mutableListOf<FxRoute>()
    private var backs = 0
    /**
     * Kept from Gate.init, which returns the Context that the watchlist test needs to write stock
     * data locally.
     */
    private lateinit var ctx: Context

    @Before fun fresh() { ctx = Gate.init(); AppStore.reset(); pushed.clear(); backs = 0 }

    /**
     * The argument defaults to empty; the note page takes its note type from it.
     */
    private fun open(key: String, arg: String = "") = rule.setContent {
        FeiXueTheme { SubScreenHost(FxRoute.Sub(key, arg), onBack = { backs++ }, onPush = { pushed += it }) }
    }

    /**
     * Finds the editable node whose text contains the label and scrolls it into view, so the
     * caller can clear it or type into it.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    /**
     * performScrollTo throws when the node has no scrollable ancestor, so this helper is only for
     * controls inside a scrolling page.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun scrollTo(text: String) =
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))

    /**
     * The return is the delta over a 10,000 base: 1,000 gives 0.10 (+10.00%) and −500 gives −0.05.
     */
    private fun game(delta: Double) = AppStore.applyResult(
        FxResult(
            name = "贵州茅台", code = "sh600519", startDate = "2024-01-02", endDate = "2024-03-01",
            coinDelta = delta, returnPct = delta / 10_000, rangePct = 0.0, openCount = 1, openWinRate = 1.0,
            durationSec = 60, holdRate = 0.5, heavyRate = 0.0, maxDrawdown = 0.0, profitFactor = 2.0,
            bust = false, rich = false,
        ),
        "双盲训练", "blind",
    )

    /**
     * Gathers the Text values of a node and of all its descendants, depth first, as a fingerprint
     * of what a page shows.
     */
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }

    /**
     * One composition is reused: each assignment to route recomposes the host, waitForIdle lets it
     * settle, and the unmerged tree is read as a set of texts.
     */
    @Test fun eachPushedKeyOpensItsOwnPage() {
        val keys = listOf(
            "rank", "level", "task", "coin", "season", "settings", "friends", "vip_privilege", "exchange",
            "workbook", "pk_rule", "pk_rank", "pk_history", "offline_pk", "strategy", "note", "train_data",
            "watchlist", "reset_card", "props_shop", "messages", "feedback", "about",
        )
        var route by mutableStateOf(FxRoute.Sub("rank"))
        rule.setContent { FeiXueTheme { SubScreenHost(route, onBack = {}, onPush = {}) } }
        val seen = keys.map { k ->
            route = FxRoute.Sub(k, if (k == "note") "特色" else "")
            rule.waitForIdle()
            texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).toSet()
        }
        // An empty set would mean that a key renders nothing.
        assertTrue(seen.none { it.isEmpty() })
        // Equal sets would mean that two keys show the same page, for example an unknown key
        // falling through to a shared default.
        assertEquals(keys.size, seen.toSet().size)
        mapOf(
            "strategy" to "策略库", "note" to "特色", "train_data" to "训练数据", "watchlist" to "我的收藏",
            "reset_card" to "雪花重置卡", "props_shop" to "道具商城", "messages" to "消息中心",
            "feedback" to "问题反馈", "about" to "关于飞雪训练",
        ).forEach { (k, title) -> assertTrue(k, title in seen[keys.indexOf(k)]) }
    }

    /**
     * The buy-conditions field splits on newlines into a list, and the card joins that list with
     * "；"; editing keeps the strategy's id and only changes its name.
     */
    @Test fun aStrategyIsAddedEditedAndRemoved() {
        open("strategy")
        rule.onNodeWithText("＋ 新建策略").performClick()
        field("策略名称").performTextInput("均线多头")
        field("买入条件（每行一条）").performTextInput("站上20日线\n放量")
        click("保存")
        val s = AppStore.strategies.single()
        assertEquals(listOf("站上20日线", "放量"), s.buyConds)
        rule.onNodeWithText("买入：站上20日线；放量").assertExists()

        rule.onNodeWithText("编辑").performClick()
        field("策略名称").performTextClearance()
        field("策略名称").performTextInput("均线空头")
        click("保存")
        assertEquals(listOf(s.id to "均线空头"), AppStore.strategies.map { it.id to it.name })

        rule.onNodeWithText("删除").performClick()
        assertTrue(AppStore.strategies.isEmpty())
        rule.onNodeWithText("还没有策略").assertExists()
    }

    /**
     * The page lists only notes whose type matches the route argument, so the 自定义 note stays
     * hidden while a saved note takes the type 特色.
     */
    @Test fun aNoteOfTheTypeIsAddedEditedAndRemoved() {
        AppStore.addNote(NoteItem(type = "自定义", title = "别的类型"))
        open("note", "特色")
        rule.onNodeWithText("别的类型").assertDoesNotExist()
        rule.onNodeWithText("＋ 写一篇").performClick()
        field("标题").performTextInput("缩量回踩")
        field("正文").performTextInput("等确认再进")
        rule.onNodeWithText("重仓").performClick()
        click("保存")
        // The new note comes out as first() even though the other note was added earlier, so new
        // notes go to the front.
        val n = AppStore.notes.first()
        assertEquals(listOf("特色", "缩量回踩", "重仓"), listOf(n.type, n.title, n.position))
        rule.onNodeWithText("等确认再进").assertExists()

        rule.onNodeWithText("编辑").performClick()
        field("标题").performTextClearance()
        field("标题").performTextInput("缩量回踩二")
        click("保存")
        // Editing updates the same note in place, with its id unchanged, rather than adding a
        // second note.
        assertEquals(n.id, AppStore.notes.single { it.type == "特色" }.id)
        rule.onNodeWithText("缩量回踩二").assertExists()

        rule.onNodeWithText("删除").performClick()
        assertEquals(listOf("别的类型"), AppStore.notes.map { it.title })
    }

    /**
     * Games of +1,000 and −500 give two records, a total of +500, a best game of +10.00% (1,000 /
     * 10,000) and a worst of −5.00%.
     */
    @Test fun trainDataCountsTheGames() {
        game(1_000.0); game(-500.0)
        open("train_data")
        rule.onNodeWithText("训练记录（2）").assertExists()
        rule.onNodeWithText("+500").assertExists()   // 累计盈亏
        rule.onNodeWithText("+10.00%").assertExists() // 最佳一局
        rule.onNodeWithText("-5.00%").assertExists()  // 最差一局
    }

    /**
     * The list starts with the empty-watchlist hint; ☆ adds the stock to AppStore's watch list,
     * and ★ 取消自选 removes it again.
     */
    @Test fun aLocalStockIsWatchedAndOpened() {
        storeBars(ctx, "sh600519", "贵州茅台")
        open("watchlist")
        rule.onNodeWithText("还没有自选").assertExists()
        scrollTo("贵州茅台")
        rule.onNodeWithText("☆").performClick()
        assertTrue(AppStore.isWatched("sh600519"))
        rule.onNodeWithText("看好").performClick()
        rule.onNodeWithText("SH600519 · 2024-01-30").assertExists()
        rule.onNodeWithText("★ 取消自选").performClick()
        assertFalse(AppStore.isWatched("sh600519"))
    }

    /**
     * A game of −6,000 lowers the coins; using the single card held after the reset brings them
     * back to 10,000 and leaves 0 cards.
     */
    @Test fun aResetCardRestoresFunds() {
        game(-6_000.0)
        open("reset_card")
        rule.onNodeWithText("持有 1 张").assertExists()
        rule.onNodeWithText("立即使用").performClick()
        assertEquals(10_000.0, AppStore.user.snowCoin, 0.0)
        rule.onNodeWithText("持有 0 张").assertExists()
        rule.onNodeWithText("重置成功", substring = true).assertExists()
        // With no card left the click changes nothing, so the count stays at 0 and only the shop
        // link pushes a route.
        rule.onNodeWithText("立即使用").performClick()   // no card left: nothing happens
        assertEquals(0, AppStore.user.resetCards)
        rule.onNodeWithText("去道具商城购买").performClick()
        assertEquals(listOf<FxRoute>(FxRoute.Sub("props_shop")), pushed)
    }

    /**
     * Starting from 10,000 coins: 500 for the first prop leaves 9,500 and 1,200 for a reset card
     * leaves 8,300 with 2 cards; a game of −8,200 leaves 100, so the next 1,200 purchase is
     * refused and the coins stay at 100.
     */
    @Test fun buyingAPropSpendsCoinsUntilTheyRunShort() {
        open("props_shop")
        // More than one prop is priced at 500, so the first match is taken; it belongs to the prop
        // with id addtime.
        rule.onAllNodesWithText("500 雪花币")[0].performClick()
        assertEquals(9_500.0, AppStore.user.snowCoin, 0.0)
        assertEquals(1, AppStore.props.single { it.id == "addtime" }.count)
        rule.onNodeWithText("1200 雪花币").performClick()
        assertEquals(2, AppStore.user.resetCards)
        rule.onNodeWithText("购买成功：雪花重置卡 +1").assertExists()
        game(-8_200.0)   // 100 left
        rule.onNodeWithText("1200 雪花币").performClick()
        assertEquals(100.0, AppStore.user.snowCoin, 0.0)
        rule.onNodeWithText("雪花币不足，无法购买雪花重置卡").assertExists()
    }

    /**
     * A freshly reset store holds 3 unread messages; opening the page marks them all read once
     * composition settles.
     */
    @Test fun readingMessagesClearsTheBadge() {
        assertEquals(3, AppStore.unreadCount())
        open("messages")
        rule.onNodeWithText("新赛季已开启").assertExists()
        rule.waitForIdle()
        assertEquals(0, AppStore.unreadCount())
    }

    // Needs the licence-server stand-in (stubs/run), which accepts feedback.
    @Test fun feedbackIsSent() {
        // Sending is asynchronous, so the success text is polled for up to 10 seconds instead of
        // being asserted at once.
        open("feedback")
        field("遇到的问题或建议").performTextInput("K线加载慢")
        rule.onNodeWithText("提交").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("提交成功，感谢你的反馈").fetchSemanticsNodes().isNotEmpty() }
    }

    // Needs the update stand-in (stubs/run), which offers version 1.0.8.
    @Test fun aboutChecksForAnUpdate() {
        open("about")
        // The expected version line is built from BuildConfig, so the test follows whatever
        // version the build sets.
        rule.onNodeWithText("v${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）").assertExists()
        scrollTo("检查更新")
        rule.onNodeWithText("检查更新").performClick()
        // The check is asynchronous; the text of a found update is polled for up to 10 seconds.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("发现新版本 1.0.8", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
