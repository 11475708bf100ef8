/*
 * Exercises AppStore settlement, daily rewards, reset cards and spending under Robolectric. Each
 * test starts from a reset store and builds FxResult values with one helper. It passes them
 * through applyResult or calls the reward and spending methods, then reads user, records, coinLogs
 * and signDates back. SettleFx.Ok carries three flags, which the tests tie to bust, rich and VIP
 * reset in that order.
 */
package top.ixredor.feixue.trainer.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.ixredor.feixue.trainer.Gate
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.core.FxResult

/** Settlement, once-a-day rewards and the account rules behind them. */
@RunWith(RobolectricTestRunner::class)
class AppStoreTest {
    /**
     * Runs before every test, so each test starts at 10,000 coins with no records, logs or sign-in
     * dates. The expected numbers below rely on that baseline.
     */
    @Before fun fresh() { Gate.init(); AppStore.reset() }

    /**
     * Only coinDelta varies, and returnPct follows it: a delta of 1,500 gives 0.15.
     */
    private fun result(delta: Double) = FxResult(
        name = "贵州茅台", code = "sh600519", startDate = "2024-01-02", endDate = "2024-03-01",
        coinDelta = delta, returnPct = delta / 10_000, rangePct = 0.05, openCount = 2, openWinRate = 0.5,
        durationSec = 60, holdRate = 0.5, heavyRate = 0.2, maxDrawdown = 0.1, profitFactor = 1.5,
        bust = false, rich = false,
    )

    @Test fun settlementMovesCoinsAndKeepsTheRecord() {
        val fx = AppStore.applyResult(result(1_500.0), "双盲训练", "blind")
        // A gain raises no flag, and the balance goes from 10,000 to 11,500.
        assertEquals(AppStore.SettleFx.Ok(false, false, false), fx)
        assertEquals(11_500.0, AppStore.user.snowCoin, 0.0)
        assertEquals(1, AppStore.user.sessions)
        assertEquals("sh600519", AppStore.records.first().code)
        assertEquals(1_500.0, AppStore.coinLogs.first().delta, 0.0)
        assertEquals(1_500.0, AppStore.todayTrainProfit(), 0.0)
    }

    @Test fun bustRichAndTheVipReset() {
        // 10,000 − 6,000 leaves 4,000, which already counts as a bust and raises bustTimes to 1.
        var fx = AppStore.applyResult(result(-6_000.0), "双盲训练", "blind")
        assertEquals(AppStore.SettleFx.Ok(true, false, false), fx)
        assertTrue(AppStore.user.busted)
        assertEquals(1, AppStore.user.bustTimes)
        // Losses stop at zero.
        AppStore.applyResult(result(-1e9), "双盲训练", "blind")
        assertEquals(0.0, AppStore.user.snowCoin, 0.0)
        // With VIP on, settling from 0 coins refills the balance to 10,000 and raises the third
        // flag, even though the result itself loses 100.
        AppStore.applyCloudVip(true, 0L)
        fx = AppStore.applyResult(result(-100.0), "双盲训练", "blind")
        assertEquals(AppStore.SettleFx.Ok(true, false, true), fx)
        assertEquals(10_000.0, AppStore.user.snowCoin, 0.0)
        // A 2e8 gain sets only the rich flag and counts once in richTimes.
        fx = AppStore.applyResult(result(2e8), "双盲训练", "blind")
        assertEquals(AppStore.SettleFx.Ok(false, true, false), fx)
        assertEquals(1, AppStore.user.richTimes)
    }

    @Test fun noAccountEffectStillKeepsTheRecord() {
        // With affectAccount false, coins, sessions, bust count and coin logs stay as they were.
        // The record is still stored, with its mode name.
        AppStore.applyResult(result(-6_000.0), "指定训练", "designate", affectAccount = false)
        assertEquals(10_000.0, AppStore.user.snowCoin, 0.0)
        assertEquals(0, AppStore.user.sessions)
        assertEquals(0, AppStore.user.bustTimes)
        assertTrue(AppStore.coinLogs.isEmpty())
        assertEquals("指定训练", AppStore.records.first().modeName)
    }

    @Test fun recordsAreKeptTo300() {
        // 305 records go in and only 300 are kept.
        repeat(305) { AppStore.applyResult(result(0.0), "双盲训练", "blind", affectAccount = false) }
        assertEquals(300, AppStore.records.size)
    }

    @Test fun signInAndTaskRewardsPayOnceADay() {
        val before = AppStore.user.snowCoin
        assertEquals(100, AppStore.signIn())
        // The first sign-in pays 100 coins and 10 points. A second one on the same day returns -1
        // and pays nothing.
        assertEquals(-1, AppStore.signIn())
        assertEquals(before + 100, AppStore.user.snowCoin, 0.0)
        assertEquals(10, AppStore.user.points)
        assertEquals(1, AppStore.signStreak())
        assertTrue(AppStore.signDates.contains(FxFormat.today()))
        // Task rewards are keyed by id, so t_train_1 pays its 200 only once.
        assertTrue(AppStore.claimTaskReward("t_train_1", 200))
        assertFalse(AppStore.claimTaskReward("t_train_1", 200))
        assertEquals(before + 300, AppStore.user.snowCoin, 0.0)
    }

    @Test fun signInStreakGrowsTheRewardAndTheSeventhDayGivesAResetCard() {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        val cal = java.util.Calendar.getInstance()
        // Six consecutive past dates make today the seventh day of the streak. The reward becomes
        // 700, and one reset card is added.
        repeat(6) { cal.add(java.util.Calendar.DAY_OF_MONTH, -1); AppStore.signDates.add(fmt.format(cal.time)) }
        val cards = AppStore.user.resetCards
        assertEquals(700, AppStore.signIn())
        assertEquals(cards + 1, AppStore.user.resetCards)
    }

    @Test fun resetCardAndSpending() {
        AppStore.applyResult(result(-6_000.0), "双盲训练", "blind")
        // After the bust to 4,000, one reset card restores 10,000, and a second call returns
        // false.
        assertTrue(AppStore.useResetCard())
        assertEquals(10_000.0, AppStore.user.snowCoin, 0.0)
        assertFalse(AppStore.useResetCard())
        // Spending more than the balance returns false. Spending 1,200 leaves 8,800.
        assertFalse(AppStore.spendCoin(20_000.0, "道具"))
        assertTrue(AppStore.spendCoin(1_200.0, "道具"))
        assertEquals(8_800.0, AppStore.user.snowCoin, 0.0)
        // applyPkCoin returns the delta it applied, here the full −300.
        assertEquals(-300.0, AppStore.applyPkCoin(-300.0, "PK"), 0.0)
    }
}
