/*
 * Renders each progress page from the Mine menu through open(), which initialises the gate, resets
 * the process-wide AppStore, and wraps the page in the theme with an onBack that counts into
 * backs. Some tests tap the UI and assert that AppStore changed. Others change AppStore directly
 * after rendering and call waitForIdle so recomposition shows the new state. shown() returns
 * whether any matching node exists instead of asserting, so the same helper serves presence and
 * absence checks. The tall screen qualifier gives the pages room, so most rows are composed
 * without scrolling.
 */
package top.ixredor.feixue.trainer

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.ixredor.feixue.trainer.core.FxAxisType
import top.ixredor.feixue.trainer.core.FxCandleStyle
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.NoteItem
import top.ixredor.feixue.trainer.data.RankLevel
import top.ixredor.feixue.trainer.data.TrainRecord
import top.ixredor.feixue.trainer.ui.screens.CoinScreen
import top.ixredor.feixue.trainer.ui.screens.ExchangeScreen
import top.ixredor.feixue.trainer.ui.screens.FriendsScreen
import top.ixredor.feixue.trainer.ui.screens.LevelScreen
import top.ixredor.feixue.trainer.ui.screens.SeasonScreen
import top.ixredor.feixue.trainer.ui.screens.SettingsScreen
import top.ixredor.feixue.trainer.ui.screens.TaskScreen
import top.ixredor.feixue.trainer.ui.screens.VipPrivilegeScreen
import top.ixredor.feixue.trainer.ui.theme.FeiXueTheme
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxSkin

/** The Mine menu's progress pages (task, coin, level, season, settings, friends, VIP, exchange) behind the gate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ProgressPagesTest {
    @get:Rule val rule = createComposeRule()
    private var backs = 0

    /** Behind the gate with a fresh account (the store is a process-wide object). */
    private fun open(page: @Composable (onBack: () -> Unit) -> Unit) {
        // The store is reset before setContent so the page's first composition reads the fresh
        // account.
        Gate.init(); AppStore.reset()
        rule.setContent { FeiXueTheme { page { backs++ } } }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Matches the whole text unless substring is true. That is why a check for a short label such
     * as 签到 does not match longer texts that contain it.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    @Test fun signingInOnTheTaskPagePaysOncePerDay() {
        open { TaskScreen(it) }
        val coin = AppStore.user.snowCoin
        click("签到")
        assertTrue(shown("签到成功，获得 100 雪花币"))
        // A sign-in pays 100 coins and 10 points, checked exactly with a zero delta.
        assertEquals(coin + 100, AppStore.user.snowCoin, 0.0)
        assertEquals(10, AppStore.user.points)
        // The dialog is dismissed first so the next tap reaches the button underneath.
        click("好的")
        // The button turns into 已签到 and a second tap pays nothing.
        click("已签到")
        assertFalse(shown("签到成功", substring = true))
        assertEquals(coin + 100, AppStore.user.snowCoin, 0.0)
        // A second signIn on the same day returns −1 and pays nothing.
        assertEquals(-1, AppStore.signIn())
    }

    @Test fun aFinishedTaskRewardIsClaimedOnceAndAnUnfinishedOneNotAtAll() {
        open { TaskScreen(it) }
        // Adding a note completes the t_note task, which pays 300 when claimed.
        AppStore.addNote(NoteItem(type = "复盘笔记", title = "今天的复盘"))
        val coin = AppStore.user.snowCoin
        // Only the note task is done; the others still read 未完成 and pay nothing when tapped.
        rule.onAllNodesWithText("未完成")[0].performClick()
        assertEquals(coin, AppStore.user.snowCoin, 0.0)
        click("领取")
        assertTrue(shown("已领取 300 雪花币"))
        click("好的")
        // Once claimed, the button reads 已领取, and tapping it again pays nothing, so the total
        // stays at +300.
        click("已领取")
        assertEquals(coin + 300, AppStore.user.snowCoin, 0.0)
        assertTrue(AppStore.taskClaimed("t_note"))
        assertFalse(AppStore.claimTaskReward("t_note", 300))
    }

    @Test fun theCoinLedgerFiltersByKind() {
        open { CoinScreen(it) }
        AppStore.signIn()
        // Three ledger entries of different kinds are created through the store, then waitForIdle
        // lets the page recompose.
        AppStore.claimTaskReward("t_note", 300)
        AppStore.spendCoin(200.0, "雪花重置卡")
        rule.waitForIdle()
        assertTrue(shown("每日签到 · 第1天") && shown("完成任务奖励") && shown("雪花重置卡"))
        // Newest first; its balance is the account's: 10000 + 100 + 300 - 200.
        assertTrue(shown("余额 10,200.00"))
        // Each filter tab keeps only its own kind of entry. The 训练 tab has none here, so it shows
        // the empty-state text.
        click("签到")
        assertTrue(shown("每日签到 · 第1天"))
        assertFalse(shown("完成任务奖励") || shown("雪花重置卡"))
        click("任务")
        assertTrue(shown("完成任务奖励"))
        assertFalse(shown("每日签到 · 第1天"))
        click("训练")
        assertTrue(shown("暂无该类来源的流水"))
    }

    @Test fun theLevelPageListsAllSevenLevelsAndPreviewsOne() {
        open { LevelScreen(it) }
        // Each level's title is passed as the failure message, so a failed check names the missing
        // level.
        RankLevel.values().forEach { assertTrue(it.title, shown(it.title)) }
        // A fresh account starts at SNOW_WALKER.
        assertTrue(shown("当前 踏雪行者"))
        rule.onNodeWithText("雪巅宗师").performScrollTo().performClick()
        assertTrue(shown("✦ 雪巅宗师 ✦"))
        assertTrue(shown("当前区间：雪花币 ≥ 1亿"))
        // Previewing changes nothing real.
        assertEquals(RankLevel.SNOW_WALKER, AppStore.user.level)
    }

    @Test fun theSeasonPageGroupsRecordsByMonth() {
        open { SeasonScreen(it) }
        // Records 1 and 2 keep TrainRecord's default time, which the test expects to fall in the
        // current month. Record 3's fixed time groups it under 2025-01.
        AppStore.mergeRemoteRecords(listOf(
            TrainRecord(id = 1, coinDelta = 500.0, returnPct = 0.05, openWinRate = 1.0),
            TrainRecord(id = 2, coinDelta = -200.0, returnPct = -0.02),
            TrainRecord(id = 3, coinDelta = 80.0, time = "2025-01-05"),
        ))
        rule.waitForIdle()
        // take(7) keeps the year-month prefix of today's date, the key under which the current
        // month is shown.
        val now = FxFormat.today().take(7)
        assertTrue(shown("已进行 2 局"))
        assertTrue(shown("$now（进行中）"))
        assertTrue(shown("2025-01"))
        // +300 is 500 − 200 from the two current-month records.
        assertTrue(shown("+300"))
        assertTrue(shown("50%"))
    }

    @Test fun chartSettingsSavedByTheSheetReachAppStoreAndClosingDropsThem() {
        open { SettingsScreen(it) }
        click("K线设置")
        click("对数坐标")
        click("实心K线")
        click("保存")
        assertEquals(FxAxisType.LOG, AppStore.chartPrefs.axisType)
        assertEquals(FxCandleStyle.SOLID, AppStore.chartPrefs.style)
        click("K线设置")
        // A percent axis is chosen but never saved.
        click("百分比坐标")
        // A tap on the sheet's own title does not reach the scrim below it.
        rule.onAllNodesWithText("K线设置").onLast().performClick()
        // The sheet stays open after the title tap, so the save button is still shown.
        assertTrue(shown("保存"))
        // Closing with ✕ discards the unsaved choice, so the axis stays LOG.
        click("✕")
        assertEquals(FxAxisType.LOG, AppStore.chartPrefs.axisType)
    }

    @Test fun operationSettingsAndSkinAreSaved() {
        open { SettingsScreen(it) }
        click("操作设置")
        click("2.0秒")
        click("保存")
        // The chosen speed is stored only after the sheet's save button is tapped.
        assertEquals(2.0, AppStore.user.playSpeed, 0.0)
        // A skin tap takes effect at once, changing both the live FxColors.skin and the stored
        // darkSkin flag without any save step.
        click(FxSkin.LIGHT.label)
        assertEquals(FxSkin.LIGHT, FxColors.skin)
        assertFalse(AppStore.user.darkSkin)
        click(FxSkin.DARK.label)
        assertEquals(FxSkin.DARK, FxColors.skin)
        assertTrue(AppStore.user.darkSkin)
    }

    @Test fun friendsPageShowsFansFollowsAndTheInviteCode() {
        open { FriendsScreen(it) }
        // The counts change after the page is shown, and waitForIdle lets it recompose before the
        // checks.
        AppStore.updateUser { it.copy(fans = 12, follows = 5) }
        rule.waitForIdle()
        assertTrue(shown("12") && shown("粉丝") && shown("5") && shown("关注"))
        assertTrue(shown(AppStore.user.inviteCode))
    }

    @Test fun vipPageShowsTheCloudStatusAndTheRulesTheCodeApplies() {
        open { VipPrivilegeScreen(it) }
        assertTrue(shown("未开通"))
        // With 0 as the second argument, the page must show 长期 as the duration.
        AppStore.applyCloudVip(true, 0)
        rule.waitForIdle()
        assertTrue(shown("已开通") && shown("长期") && shown("生效中"))
        assertTrue(shown("破产自动重置"))
        assertTrue(shown("涨停训练", substring = true))
    }

    @Test fun exchangePageEarnsPointsBySigningIn() {
        open { ExchangeScreen(it) }
        // The points reward for signing in is shown before any sign-in.
        assertTrue(shown("+10"))
        click("签到")
        assertEquals(10, AppStore.user.points)
        assertTrue(shown("今日已签"))
        // After signing in, the button text becomes 今日已签, so an exact match for 签到 finds nothing.
        assertFalse(shown("签到"))
    }
}
