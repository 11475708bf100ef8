package top.ixredor.feixue.trainer.core

import kotlin.random.Random
import top.ixredor.feixue.trainer.data.KLine

/**
 * Picks a random stock (and a tradable start bar) for a session. A start index `s` keeps
 * at least [MIN_PRE_BARS] bars of history before it; s+bars-1 must be a real bar.
 * Prices are scaled by a random factor to vary their magnitude.
 */
object FxSessionFactory {
    /** Minimum pre-bar history a session starts with. */
    private const val MIN_PRE_BARS = 20

    /**
     * A run's return is bucketed into one of these by dirOf.
     */
    private enum class RangeDir { DOWN, FLAT, UP }
    private data class RangeBand(val lo: Double, val hi: Double)

    /** Uniform random scale factor in [1, 10) to vary price magnitude. */
    private fun scaleFactor(rng: Random): Double = 1.0 + rng.nextDouble() * 9.0

    /** Preferred return band over the run, wider for longer sessions. */
    private fun rangeBandFor(bars: Int): RangeBand = when {
        // Sessions of at most 60 bars use the narrowest band and those of 220 or more the widest.
        bars <= 60 -> RangeBand(-0.08, 0.10)
        bars >= 220 -> RangeBand(-0.12, 0.15)
        else -> RangeBand(-0.10, 0.12)
    }

    /**
     * The bands are ±2%. For example, +1.5% counts as FLAT and +2% counts as UP.
     */
    private fun dirOf(pct: Double): RangeDir = when {
        pct <= -0.02 -> RangeDir.DOWN
        pct >= 0.02 -> RangeDir.UP
        else -> RangeDir.FLAT
    }

    // Last chosen direction — avoid repeating unless no alternatives exist.
    @Volatile private var lastDir: RangeDir? = null

    /**
     * Pick a start bar, biased to balance up / flat / down. Uses starts whose run return lies
     * in the preferred band, else within -20%..+22%. The last direction is tried last.
     * The second value tells whether the preferred band had any start.
     */
    @Synchronized
    private fun pickBalancedStart(ks: List<KLine>, cand: List<Int>, bars: Int, rng: Random): Pair<Int, Boolean>? {
        if (cand.isEmpty()) return null
        // A start is dropped when its last bar s+bars-1 falls past the series.
        val rets = cand.mapNotNull { s ->
            val e = s + bars - 1
            if (e >= ks.size) null else {
                val startClose = ks[s].close; val endClose = ks[e].close
                // A non-positive start close would make the ratio meaningless, so that start is
                // skipped.
                if (startClose > 0) s to (endClose / startClose - 1.0) else null
            }
        }
        if (rets.isEmpty()) return null
        val band = rangeBandFor(bars)
        val wide = rets.filter { (_, pct) -> pct in -0.20..0.22 } // -20%..+22% fallback
        val inBand = rets.filter { (_, pct) -> pct in band.lo..band.hi }
        // The wide band is used only when no start falls in the preferred band.
        val pool = if (inBand.isNotEmpty()) inBand else wide
        val inPreferredBand = inBand.isNotEmpty()
        if (pool.isEmpty()) return null
        val byDir = pool.groupBy { (_, pct) -> dirOf(pct) }
        val order = when (lastDir) {
            // The direction chosen last time goes to the end of the order, so it repeats only when
            // no other direction has a start.
            null -> listOf(RangeDir.FLAT, RangeDir.DOWN, RangeDir.UP)
            RangeDir.DOWN -> listOf(RangeDir.UP, RangeDir.FLAT, RangeDir.DOWN)
            RangeDir.UP -> listOf(RangeDir.DOWN, RangeDir.FLAT, RangeDir.UP)
            RangeDir.FLAT -> listOf(RangeDir.DOWN, RangeDir.UP, RangeDir.FLAT)
        }
        // The order lists all three directions and the pool is not empty, so a bucket with starts
        // is found here.
        val dir = order.firstOrNull { byDir[it]?.isNotEmpty() == true }
            ?: RangeDir.values()[rng.nextInt(RangeDir.values().size)]
        val bucket = byDir[dir]!!
        val chosen = bucket[rng.nextInt(bucket.size)]
        // lastDir is shared by every caller of this object. @Synchronized keeps its read and
        // update together.
        lastDir = dir
        return chosen.first to inPreferredBand
    }

    /**
     * Build a session. Tries up to 40 random symbols and returns the first that yields a
     * start bar. If balancing never found a start, falls back to the first random candidate
     * start recorded along the way.
     */
    fun create(
        mode: FxMode,
        options: FxMode.Options,
        barsOverride: Int?,
        pool: List<Series>,
        initialCoin: Double,
        timeRange: String = "不限",
        rng: Random = Random.Default,
    ): FxSession? {
        if (pool.isEmpty()) return null
        val bars = barsOverride ?: mode.bars
        // The digits in the label are joined. For example, "3连板" gives 3.
        val needStreak = if (mode.id == "limitup") streakOf(options.limitBoards) else 0
        // Builds a session from the recorded fallback symbol and start, if any.
        val buildFallback = { seed: Pair<Series, Int>? ->
            seed?.let { (feasible, start) ->
                val scale = scaleFactor(rng)
                val scaledKlines = feasible.klines.map { k ->
                    KLine(
                        k.date,
                        roundToCents(k.open * scale),
                        roundToCents(k.close * scale),
                        roundToCents(k.high * scale),
                        roundToCents(k.low * scale),
                        k.volume,
                    )
                }
                FxSession(
                    mode, options, feasible.code, feasible.name, scaledKlines, start,
                    initialCoin, if (options.leverageOn) options.leverage else mode.leverage, bars,
                )
            }
        }
        var fallback: Pair<Series, Int>? = null // first candidate start seen when balancing found none
        repeat(40) attempt@{
            val s = pool[rng.nextInt(pool.size)]
            val n = s.klines.size
            // This needs room for the run plus 30 bars, which is more than MIN_PRE_BARS of
            // history.
            if (n < bars + 30) return@attempt // too short to host the run at all
            val minStart = 1
            // With start = n - bars, the last bar of the run is n-1.
            val maxStart = n - bars          // need the full run on screen
            // Lookback is capped by the mode and by how far back the latest start can reach.
            val maxPre = minOf(mode.preBars, maxStart - minStart)
            if (maxPre < MIN_PRE_BARS) return@attempt
            // Random lookback between MIN_PRE_BARS and maxPre.
            val desired = if (maxPre > MIN_PRE_BARS)
                // For example, maxPre=50 gives a lookback drawn uniformly from 20..50.
                MIN_PRE_BARS + rng.nextInt(maxPre - MIN_PRE_BARS + 1) else maxPre
            val preBars = maxOf(MIN_PRE_BARS, minOf(desired, maxStart))
            var cand = candidatesFor(preBars, maxStart, s, timeRange, needStreak, true)
            // If the strict streak check finds nothing, it is retried without the extra check on
            // the bar before the streak.
            if (cand.isEmpty()) cand = candidatesFor(preBars, maxStart, s, timeRange, needStreak, false)
            if (cand.isEmpty()) return@attempt
            val start: Int
            if (needStreak == 0) {
                val picked = pickBalancedStart(s.klines, cand, bars, rng)
                if (picked != null) {
                    start = picked.first
                } else {
                    // Only the first failed symbol is kept. Its start is uniform, not balanced.
                    if (fallback == null) fallback = s to cand[rng.nextInt(cand.size)]
                    return@attempt
                }
            } else {
                start = cand[rng.nextInt(cand.size)]
            }
            // Apply a random scale to vary price magnitude.
            val scale = scaleFactor(rng)
            // Only prices are scaled. Dates and volume stay unchanged.
            val scaledKlines = s.klines.map { k ->
                KLine(k.date, roundToCents(k.open * scale), roundToCents(k.close * scale), roundToCents(k.high * scale), roundToCents(k.low * scale), k.volume)
            }
            return FxSession(
                mode, options, s.code, s.name, scaledKlines, start,
                initialCoin, if (options.leverageOn) options.leverage else mode.leverage, bars,
            )
        }
        // Settle for the recorded fallback start, if any attempt produced one.
        buildFallback(fallback)?.let { return it }
        return null
    }

    /** Valid start bars in [from..to] matching timeRange + limit-up streak. */
    private fun candidatesFor(
        from: Int, to: Int, series: Series, timeRange: String,
        streak: Int, exactStreak: Boolean,
    ): List<Int> = (from..to).filter { s ->
        FxBoards.inRange(series.klines[s].date, timeRange) &&
            (streak == 0 || hasLimitUpStreak(series.klines, s, streak, series.code, exactStreak))
    }

    /** Number of boards taken from the digits of the label, or 0 when there are none. */
    private fun streakOf(boards: String): Int =
        boards.filter { it.isDigit() }.toIntOrNull() ?: 0

    /**
     * True when the [n] bars before [start] each closed at least 95% of the limit move up.
     * With [exactStreak] the bar before the streak must not be such a bar too.
     */
    private fun hasLimitUpStreak(
        ks: List<KLine>,
        start: Int,
        n: Int,
        code: String,
        exactStreak: Boolean,
    ): Boolean {
        if (n <= 0) return true
        val firstBar = start - n
        // Each streak bar is compared with the close before it, so bar firstBar-1 must exist. For
        // example, start=10 and n=3 checks bars 7..9 against 6..8.
        if (firstBar - 1 < 0) return false
        val pct = FxBoards.limitPct(code)
        for (i in firstBar until start) {
            val prevClose = ks[i - 1].close
            val close = ks[i].close
            if (prevClose <= 0) return false
            // With pct=0.10, each close must be at least 9.5% above the previous one.
            if (close / prevClose - 1.0 < 0.95 * pct) return false
        }
        if (!exactStreak) return true
        // The bar before the streak, firstBar-1, is compared with the close before it.
        val preClose = ks.getOrNull(firstBar - 2)?.close ?: return true
        val close = ks[firstBar - 1].close
        if (preClose <= 0) return true
        return close / preClose - 1.0 < pct * 0.95
    }

    /**
     * Rounds to two decimals, half up. For example, 3.14159 becomes 3.14.
     */
    private fun roundToCents(v: Double): Double = Math.round(v * 100.0) / 100.0

    /** Build a session over an explicitly chosen symbol + date window. The session starts at
     *  the first bar on or after [startDate] and spans to the last bar on or before [endDate].
     *  Returns null when there is no such window or it has fewer than 5 bars. */
    fun createDesignated(
        mode: FxMode,
        options: FxMode.Options,
        series: Series,
        startDate: String,
        endDate: String,
        initialCoin: Double,
    ): FxSession? {
        val ks = series.klines
        // Dates are compared as strings, so they must sort lexicographically in time order.
        val first = ks.indexOfFirst { it.date >= startDate }
        val last = ks.indexOfLast { it.date <= endDate }
        if (first < 0 || last <= first) return null
        // For example, first=10 and last=30 gives windowBars=21, so the end date is the last bar.
        val windowBars = last - first + 1
        if (windowBars < 5) return null
        return FxSession(
            mode, options, series.code, series.name, ks, first,
            initialCoin, if (options.leverageOn) options.leverage else mode.leverage,
            barsOverride = windowBars,
        )
    }

    /**
     * Build a session over this exact bar series.
     */
    fun createFromKlines(
        mode: FxMode,
        options: FxMode.Options,
        code: String,
        secretName: String,
        klines: List<KLine>,
        initialCoin: Double,
        preBars: Int = 0,
        barsLimit: Int? = null,
    ): FxSession? {
        // At least 5 bars are left after the lookback when the series allows. For example, 100
        // bars with preBars=120 gives pre=95.
        val pre = preBars.coerceIn(0, (klines.size - 5).coerceAtLeast(0))
        val decisionCount = klines.size - pre
        if (decisionCount < 5) return null
        // decisionCount is at least 5 here, so this range is never empty.
        val wanted = (barsLimit ?: decisionCount).coerceIn(5, decisionCount)
        return FxSession(
            mode, options, code, secretName, klines, preBars = pre,
            initialCoin = initialCoin,
            leverage = if (options.leverageOn) options.leverage else mode.leverage,
            barsOverride = wanted,
        )
    }
}
