/*
 * Plain JVM tests, without Robolectric, of FxSession's trading rules and of FxSessionFactory and
 * FxBoards. Sessions are built from synthetic bars that give full control over each close, with
 * 10,000 starting cash, no fee and no leverage unless a test says otherwise. With pre = 1 the
 * first bar is only history, so trading starts at the second bar and results count from there.
 * Tests that draw random windows or fills fix the seed, or accept a wide range for the count.
 */
package top.ixredor.feixue.trainer.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import top.ixredor.feixue.trainer.data.KLine
import kotlin.random.Random

/** The trading rules every training, PK and review job rests on. */
class FxSessionTest {
    private val blind = FxModes.byId("blind")

    /** Bars on consecutive days; close follows [closes], open/high/low around it. */
    private fun bars(vararg closes: Double) = closes.mapIndexed { i, c ->
        KLine("2024-01-%02d".format(i + 1), c, c, c * 1.01, c * 0.99, 1000.0)
    }

    /**
     * Defaults: no fee, one history bar, leverage 1 and 10,000 cash.
     */
    private fun session(closes: DoubleArray, opt: FxMode.Options = FxMode.Options(feeRate = 0.0), mode: FxMode = blind, pre: Int = 1, lev: Double = 1.0) =
        FxSession(mode, opt, "sh600519", "贵州茅台", bars(*closes), pre, 10_000.0, lev)

    /**
     * Buying at 10 and selling at 11 with a 0.1% fee: 10,000 / 1.001 ≈ 9,990.01 buys stock, +10%
     * makes it ≈ 10,989.01, and the fee on selling leaves ≈ 10,978.02.
     */
    @Test fun buySellWithTPlusOneAndFee() {
        val s = session(doubleArrayOf(10.0, 10.0, 11.0, 11.0, 11.0, 11.0, 11.0), FxMode.Options(autoSkip = false, feeRate = 0.001))
        assertTrue(s.buy(1.0))
        // Same bar: the position opened today cannot be sold.
        assertFalse(s.sell())
        assertEquals("当日买入，暂不可卖（T+1）", s.notice)
        s.pass()
        assertTrue(s.sell())
        // 10000 in, fee inside the budget, +10%, fee on the way out.
        val expected = 10_000.0 / 1.001 * 1.1 * (1 - 0.001)
        assertEquals(expected, s.cash, 1e-6)
        assertEquals(2, s.trades.size)
        assertTrue(s.trades.last().win)
    }

    /**
     * Half of the cash (5,000) buys 500 units at 10; the last close of 13 is worth 6,500, so the
     * delta is 1,500, or 0.15 of 10,000, while the instrument itself moved 0.3 (10 to 13).
     */
    @Test fun passWalksToTheEndAndFinishesIntoAResult() {
        val s = session(doubleArrayOf(10.0, 10.0, 10.5, 11.0, 12.0, 12.0, 13.0))
        s.buy(0.5)
        while (!s.finished) s.pass()
        val r = assertNotNullResult(s)
        assertEquals("贵州茅台", r.name)
        assertEquals("sh600519", r.code)
        // Dates and klines start at the second bar, so the single history bar is left out of the
        // six result bars.
        assertEquals("2024-01-02", r.startDate)
        assertEquals("2024-01-07", r.endDate)
        // Auto-sell at the end closes the half position at 13: +5000 * 0.3 on the cash bought at 10.
        assertEquals(1_500.0, r.coinDelta, 1e-6)
        assertEquals(0.15, r.returnPct, 1e-9)
        assertEquals(0.3, r.rangePct, 1e-9)
        assertEquals(1, r.openCount)
        assertEquals(1.0, r.openWinRate, 1e-9)
        assertFalse(r.bust)
        assertEquals(6, r.klines.size)
    }

    /**
     * After finishNow, the session is finished, refuses new buys and already holds a result.
     */
    @Test fun finishNowEndsEarly() {
        val s = session(doubleArrayOf(10.0, 10.0, 9.0, 8.0, 7.0, 6.0, 5.0))
        s.buy(1.0)
        s.finishNow()
        assertTrue(s.finished)
        assertFalse(s.buy(0.5))
        assertNotNull(s.result)
    }

    /**
     * At leverage 2, 10,000 controls 2,000 units at 10; a close of 11 adds 2,000, so equity and
     * cash after selling are 12,000 and the realized gain is 2,000.
     */
    @Test fun leverageAmplifiesTheMove() {
        val s = session(doubleArrayOf(10.0, 10.0, 11.0, 11.0, 11.0, 11.0), lev = 2.0)
        s.buy(1.0)
        // One bar later, +10% on twice the units.
        assertEquals(12_000.0, s.equity(), 1e-6)
        // Selling returns the margin and the leveraged gain, not the whole notional.
        assertTrue(s.sell())
        assertEquals(12_000.0, s.cash, 1e-6)
        assertEquals(2_000.0, s.trades.last().realized, 1e-6)
    }

    /**
     * Both closes happen without a sell call: the take-profit session loses its position after one
     * pass, the stop-loss one right after buying, and each leaves a notice naming the trigger.
     */
    @Test fun takeProfitAndStopLossSellByThemselves() {
        val tp = session(doubleArrayOf(10.0, 10.0, 10.5, 11.0, 11.0, 11.0, 11.0), FxMode.Options(feeRate = 0.0, stopProfitPct = 0.08))
        tp.buy(1.0); tp.pass()
        assertFalse(tp.hasPosition())
        assertTrue(tp.notice!!.startsWith("触达止盈"))
        val sl = session(doubleArrayOf(10.0, 10.0, 9.0, 9.0, 9.0, 9.0, 9.0), FxMode.Options(feeRate = 0.0, stopLossPct = 0.05))
        sl.buy(1.0)
        assertFalse(sl.hasPosition())
        assertTrue(sl.notice!!.startsWith("触达止损"))
    }

    /**
     * 5% of 200 is about 10 fills; the range 1..40 is wide, so randomness rarely fails the test,
     * and each failed fill must give the 封板 notice.
     */
    @Test fun limitUpBarRarelyFills() {
        // A one-price bar (open = high = low) in the limit-up mode fills 5% of the time.
        val one = List(8) { KLine("2024-02-%02d".format(it + 1), 10.0, 10.0, 10.0, 10.0, 1.0) }
        var filled = 0
        repeat(200) {
            val s = FxSession(FxModes.byId("limitup"), FxMode.Options(feeRate = 0.0), "sh600519", "x", one, 1, 10_000.0, 1.0)
            if (s.buy(1.0)) filled++ else assertEquals("封板未打开，买入未成交", s.notice)
        }
        assertTrue("filled $filled of 200", filled in 1..40)
    }

    /**
     * 300 flat bars whose close cycles through 20 steps of 0.05; a draw from the pool with seed 7
     * gives exactly 50 bars with at least 20 before them, and an empty pool gives null.
     */
    @Test fun factoryCreatesFromThePoolAndDesignatedRange() {
        val ks = (0 until 300).map { i ->
            val c = 10.0 + (i % 20) * 0.05
            KLine("2023-%02d-%02d".format(i / 28 + 1, i % 28 + 1), c, c, c, c, 1.0)
        }
        val series = Series("sh600519", "贵州茅台", ks)
        val s = FxSessionFactory.create(blind, FxMode.Options(), 50, listOf(series), 10_000.0, rng = Random(7))!!
        assertEquals(50, s.bars)
        assertTrue(s.preBars >= 20)
        assertNull(FxSessionFactory.create(blind, FxMode.Options(), 50, emptyList(), 10_000.0))
        val d = FxSessionFactory.createDesignated(blind, FxMode.Options(), series, ks[100].date, ks[119].date, 10_000.0)!!
        // The window runs from the start date to the end date, both included, unscaled.
        assertEquals(100, d.preBars)
        assertEquals(20, d.bars)
        assertEquals(ks[119].date, d.klines[d.lastIndex].date)
        assertEquals(ks[100].close, d.current().close, 0.0)
        // A range of only three bars, 100 to 102, is refused.
        assertNull(FxSessionFactory.createDesignated(blind, FxMode.Options(), series, ks[100].date, ks[102].date, 10_000.0))
    }

    /**
     * Across 40 seeds only starts 122 and 132 come up, both right after exactly two limit-up bars.
     */
    @Test fun limitUpModeStartsRightAfterAnExactStreak() {
        // Flat at 10 with two limit-up bars at 120-121 and three at 130-132. A 2-board start
        // follows bars 120-121 (start 122) or 130-131 (start 132); start 133 follows 131-132,
        // whose previous bar 130 is a limit-up bar too, so the strict check leaves it out.
        var c = 10.0
        val ks = (0 until 200).map { i ->
            if (i in 120..121 || i in 130..132) c *= 1.1
            KLine("2023-%02d-%02d".format(i / 28 + 1, i % 28 + 1), c, c, c, c, 1.0)
        }
        val series = Series("sh600519", "贵州茅台", ks)
        val starts = (1..40).mapNotNull { seed ->
            FxSessionFactory.create(FxModes.byId("limitup"), FxMode.Options(limitBoards = "2板"), 50, listOf(series), 10_000.0, rng = Random(seed))
                ?.let { s -> ks.indexOfFirst { it.date == s.klines[s.preBars].date } }
        }.toSet()
        assertEquals(setOf(122, 132), starts)
    }

    /**
     * The code prefix decides board, price limit and family, for example 20% for a 300 code, 10%
     * for a 600 code and 30% for a bj code; 不限 matches any board.
     */
    @Test fun boardsDecideLimitsAndFamilies() {
        assertEquals(FxBoards.STAR, FxBoards.of("sh688981"))
        assertEquals(FxBoards.GEM, FxBoards.of("sz300750"))
        assertEquals(FxBoards.MAIN, FxBoards.of("sh600519"))
        assertEquals(0.20, FxBoards.limitPct("sz300750"), 0.0)
        assertEquals(0.10, FxBoards.limitPct("sh600519"), 0.0)
        assertEquals(0.30, FxBoards.limitPct("bj430047"), 0.0)
        assertTrue(FxBoards.matches("sz300750", "不限"))
        assertFalse(FxBoards.matches("sh600519", FxBoards.GEM))
        assertEquals("指数", FxBoards.familyOf("sh000001"))
        assertEquals("指数", FxBoards.familyOf("sz399006"))
        assertEquals("A股", FxBoards.familyOf("sh600519"))
        assertEquals("港股", FxBoards.familyOf("hk00700"))
        assertEquals("美股", FxBoards.familyOf("usAAPL"))
        assertEquals("ETF", FxBoards.familyOf("sh510300"))
        assertEquals("可转债", FxBoards.familyOf("sh113050"))
        assertFalse(FxBoards.familyMatches("usAAPL", "A股"))
        assertTrue(FxBoards.isRisk("*ST 某某"))
        assertFalse(FxBoards.inRange("2001-01-01", "最近5年"))
        assertTrue(FxBoards.inRange("2001-01-01", "10年前"))
    }

    /**
     * Asserts that the result exists and returns it as non-null.
     */
    private fun assertNotNullResult(s: FxSession): FxResult {
        assertNotNull(s.result); return s.result!!
    }
}
