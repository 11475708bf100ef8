/*
 * Finds stocks in the repository cache whose daily bars match one chart pattern, chosen by the
 * current value of typeState. For each cached stock it loads the bars and derives the day's
 * change, a 20-bar close average, the 60-bar high and a volume ratio. It then applies only the
 * test for the selected type. Matches are returned sorted by change, largest first, and at most 20
 * are kept.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableIntState

import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.data.StockRepository

internal suspend fun scanPatternHits(repo: StockRepository, typeState: MutableIntState): List<PatternHit> {
    val hits = mutableListOf<PatternHit>()
    val stocks = repo.cachedStocks()
    for (s in stocks) {
        val klines = repo.klines(s.code)
        // Needing 70 bars leaves room for the previous bar and for the full 20-, 21- and 60-bar
        // windows below.
        if (klines.size < 70) continue
        val last = klines.last()
        val prev = klines[klines.size - 2]
        // A zero previous close yields a change of 0 rather than dividing by zero.
        val chg = if (prev.close > 0) last.close / prev.close - 1 else 0.0
        val ma20 = klines.takeLast(20).map { it.close }.average()
        val high60 = klines.takeLast(60).maxOf { it.high }
        // This averages the 20 bars before today, so today is left out. For example, an average of
        // 1000 with 1800 today gives a ratio of 1.8.
        val avgVol = klines.takeLast(21).dropLast(1).map { it.volume }.average()
        val volRatio = if (avgVol > 0) last.volume / avgVol else 1.0
        when (typeState.intValue) {
            0 -> if (chg >= 0.05) hits += PatternHit(s.name, s.code, "当日强势", last.close, chg, "涨幅 ${FxFormat.pct(chg)}")
            // The window includes today's own high, so a close within 0.5% of it counts.
            1 -> if (last.close >= high60 * 0.995) hits += PatternHit(s.name, s.code, "阶段新高", last.close, chg, "创 60 日新高")
            2 -> if (volRatio >= 1.6 && chg > 0) hits += PatternHit(s.name, s.code, "放量突破", last.close, chg, "量比 ${FxFormat.dec(volRatio, 2)}")
            else -> if (volRatio <= 0.7 && last.close > ma20) hits += PatternHit(s.name, s.code, "缩量回踩", last.close, chg, "量比 ${FxFormat.dec(volRatio, 2)} · 站上 MA20")
        }
    }
    return hits.sortedByDescending { it.changePct }.take(20)
}
