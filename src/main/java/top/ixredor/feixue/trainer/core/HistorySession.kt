/*
 * Replays several days of minute bars one bar at a time, the current bar being
 * `days[dayIdx].bars[stepInDay]`. Each successful `buy`, `sell` or `hold` trades at that bar's
 * price, records a `HistTrade`, then calls `advance`, which moves to the next bar and updates the
 * peak and drawdown. Buying spends all cash, and selling closes the whole position.
 */
package top.ixredor.feixue.trainer.core

import top.ixredor.feixue.trainer.data.IntradayDay
import top.ixredor.feixue.trainer.data.MinBar

/** 历史逐根回放交易引擎：对多日分钟序列逐根推进，支持买/卖/持有，T+1 约束与手续费持仓均价。 */
class HistorySession(
    val capital: Double,
    val days: List<IntradayDay>,
    val feeRate: Double = 0.0003,
    val t0: Boolean = false,
) {
    var dayIdx = 0
        private set
    var stepInDay = 0
        private set
    var finished = false
        private set
    var maxDrawdown = 0.0
        private set
    var notice: String? = null
        private set
    var units = 0.0          // 持仓份额
        private set
    var avgCost = 0.0        // 持仓均价
        private set
    var cash = capital
        private set
    var lastBuyDay = -1      // 最近一次买入所在的 dayIdx（T+1）
        private set

    val trades = mutableListOf<HistTrade>()
    /** 净值峰值（起始为 capital） */
    private var equityPeak = capital

    fun day(): IntradayDay = days.getOrNull(dayIdx) ?: days.last()
    /**
     * The index is clamped so a cursor past the day's bars still reads the last bar.
     */
    fun bar(): MinBar = day().bars[stepInDay.coerceIn(0, day().bars.lastIndex)]
    val revealedInDay get() = stepInDay + 1
    val dayDone get() = stepInDay >= day().bars.lastIndex
    val lastDay get() = dayIdx >= days.lastIndex
    val hasPosition get() = units > 0
    /**
     * Example: 240 bars with `stepInDay` 9 leaves 230 here, plus every bar of the later days.
     */
    val remainSteps get() = ((day().bars.size - revealedInDay) + (dayIdx + 1..days.lastIndex).sumOf { days[it].bars.size }).coerceAtLeast(0)

    fun canBuy() = !finished && cash > 1.0
    /**
     * With `t0` false, a position opened today can't be sold until `dayIdx` moves on.
     */
    fun canSell() = !finished && units > 0 && (t0 || dayIdx != lastBuyDay)

    fun equity() = if (units > 0) cash + units * bar().price else cash

    fun lastRealized(): Double = trades.lastOrNull { it.side == FxSide.SELL }?.realized ?: 0.0

    fun buy(): Boolean {
        if (finished) return false
        if (cash <= 1.0) { notice = "资金不足"; return false }
        val p = bar().price
        val fee = cash * feeRate
        val amount = cash - fee
        val u = amount / p
        if (units > 0) {
            // 加仓
            avgCost = (avgCost * units + amount) / (units + u)
            units += u
        } else {
            avgCost = p
            units = u
            // Only an opening buy sets the T+1 day; adding to a position leaves it unchanged.
            lastBuyDay = dayIdx
        }
        cash -= cash
        trades += HistTrade(globalStep(), dayIdx, bar().time, FxSide.BUY, p, u, amount, fee)
        advance(); return true
    }

    fun sell(): Boolean {
        if (finished || units <= 0) return false
        if (!canSell()) { notice = "当日买入，暂不可卖（T+1）"; return false }
        val p = bar().price
        val gross = units * p
        val fee = gross * feeRate
        val proceeds = gross - fee
        // Example: 150 units, cost 11, proceeds 1800 gives realized 150.
        val realized = proceeds - units * avgCost
        cash += proceeds
        trades += HistTrade(globalStep(), dayIdx, bar().time, FxSide.SELL, p, units, gross, fee, realized)
        units = 0.0; avgCost = 0.0
        advance(); return true
    }

    fun hold() { if (!finished) advance() }

    /** 强制平仓。 */
    fun forceClose() {
        if (units <= 0) return
        val p = bar().price
        val gross = units * p
        val fee = gross * feeRate
        val proceeds = gross - fee
        val realized = proceeds - units * avgCost
        cash += proceeds
        trades += HistTrade(globalStep(), dayIdx, bar().time, FxSide.SELL, p, units, gross, fee, realized)
        units = 0.0; avgCost = 0.0
        // Unlike `sell`, this skips the `finished` check and doesn't move the cursor.
        trackEquity()
    }

    private fun advance() {
        notice = null
        trackEquity()
        if (dayDone) {
            // On the final bar, the session ends and the cursor stays on that bar.
            if (lastDay) { finished = true; return }
            dayIdx++; stepInDay = 0
        } else stepInDay++
        trackEquity()
    }

    private fun trackEquity() {
        val e = equity()
        if (e > equityPeak) equityPeak = e
        // Example: peak 10000 and equity 9000 give drawdown 0.1.
        val dd = if (equityPeak > 0) (equityPeak - e) / equityPeak else 0.0
        if (dd > maxDrawdown) maxDrawdown = dd
    }

    private fun globalStep(): Int = days.take(dayIdx).sumOf { it.bars.size } + stepInDay

    fun clearNotice() { notice = null }
}
