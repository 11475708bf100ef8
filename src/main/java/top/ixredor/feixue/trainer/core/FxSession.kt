/*
 * Runs one single-player trading round over a candle list. buy, sell and pass act on the close of
 * the candle at index, then either advance by stepBars through commit or only refresh panel,
 * depending on options.autoSkip. Cash, units, margin and avgCost form the shared position that
 * equity() values, with leverage applied only to the price change. Each advanced bar updates the
 * equity curve, drawdown, holding counters and stop checks. Once the last bar is reached or
 * finishNow is called, finish builds result and sets finished, after which buy, sell and pass do
 * nothing.
 */
package top.ixredor.feixue.trainer.core

import kotlin.math.abs
import kotlin.random.Random
import top.ixredor.feixue.trainer.data.KLine

/**
 * 一轮训练的完整状态 + 操作（单人）。
 *  - index 指向「当前做出判断的 K 线」；成交按当前 K 线的收盘价；
 *  - 非 T0 模式：当日买入当日不可卖（T+1）；
 *  - 按比例加仓 → 持仓均价；杠杆系数放大盈亏。
 */
class FxSession(
    val mode: FxMode,
    val options: FxMode.Options,
    val code: String,
    private val secretName: String,
    val klines: List<KLine>,
    val preBars: Int,          // 前置 K 线数
    val initialCoin: Double,
    val leverage: Double,
    barsOverride: Int? = null,
) {
    // ---- 训练范围 ----
    val bars = (barsOverride ?: minOf(mode.bars, klines.size - preBars))
        .coerceAtLeast(5)
        .coerceAtMost(maxOf(5, klines.size - preBars))
    /**
     * bars is clamped to between 5 and the candles left after preBars, e.g. 300 candles, preBars
     * 100, mode.bars 250 gives bars 200 and lastIndex 299.
     */
    val lastIndex = bars + preBars - 1
    /**
     * Starts at the first candle after the lead-in ones; visible() exposes only candles up to
     * here.
     */
    var index: Int = preBars
        private set
    var acted = 0
        private set
    val remain get() = (bars - acted).coerceAtLeast(0)
    /**
     * Number of bars one commit advances; values below 1 are treated as 1.
     */
    var stepBars = 1
    var finished = false
        private set

    // ---- 资金与仓位 ----
    var cash = initialCoin
        private set
    /**
     * Units are leveraged: amount * leverage / price, so they can be worth more than the cash
     * spent.
     */
    var units = 0.0
        private set
    /**
     * Cash locked in the open position, returned with the gain or loss on close.
     */
    var margin = 0.0
        private set
    var avgCost = 0.0
        private set
    /**
     * Set only by the buy that opens a position, so adding later does not reset the T+1 check in
     * canSell.
     */
    var lastBuyDate = ""
        private set
    val trades = mutableListOf<FxTrade>()

    // ---- 里程碑统计 ----
    private var openCount = 0
    private var openWin = 0
    private var grossWin = 0.0
    private var grossLoss = 0.0
    private var realizedTotal = 0.0
    private var holdingBars = 0
    private var heavyBars = 0
    /**
     * Holds the starting equity plus one entry per advanced bar.
     */
    private val equityCurve = mutableListOf<Double>()
    /**
     * peak is the highest equity seen; maxDrawdown is the largest fall from it as a fraction.
     */
    private var peak = initialCoin
    private var maxDrawdown = 0.0
    private val costs = mutableListOf<Double>()
    private var startedAt = System.currentTimeMillis()
    var notice: String? = null
        private set

    var result: FxResult? = null
        private set

    // 交易面板
    var panel: FxStats = FxStats()
        private set

    /**
     * Seeds the curve and panel so the UI has figures before any action.
     */
    init {
        equityCurve.add(initialCoin)
        panel = snapshot()
    }

    fun visible(): List<KLine> = klines.subList(0, minOf(index + 1, klines.size))
    fun current(): KLine = klines[minOf(index, klines.lastIndex)]
    fun revealName(): String = secretName
    fun displayName(): String = "未知标的"

    fun hasPosition(): Boolean = units > 0.0
    fun canSell(): Boolean = units > 0.0 && (mode.t0 || current().date != lastBuyDate)
    fun canBuy(): Boolean = !finished && cash > 1.0

    /** 最近一笔卖出的已实现盈亏 */
    fun lastRealized(): Double = trades.lastOrNull { it.side == FxSide.SELL }?.realized ?: 0.0

    /**
     * With a position, value = cash + margin + leveraged gain, e.g. 10000 margin, leverage 2,
     * close 10 gives 2000 units, and at 11 equity is 12000.
     */
    fun equity(price: Double = current().close): Double =
        if (units > 0) cash + margin + units * (price - avgCost) else cash

    // ---- 操作 ----
    /** 等待：推进 stepBars 根 */
    fun pass() {
        if (finished) return
        commit()
    }

    /**
     * 按现金比例 [ratioOverride] 买入（null 则用 options.splitRatio）。
     * 按当前 K 线收盘价成交。
     */
    fun buy(ratioOverride: Double? = null): Boolean {
        if (finished) return false
        // Clamped so a tiny or oversized ratio still buys 5% to 100% of cash.
        val ratio = (ratioOverride ?: options.splitRatio).coerceIn(0.05, 1.0)
        if (units > 0 && ratio >= 0.999) return false
        val exec = current()
        val fp = fillProbability(exec)
        // A failed fill still uses up the step, so the user loses the bar.
        if (fp < 1.0 && Random.nextDouble() > fp) {
            notice = "封板未打开，买入未成交"
            settleStep()
            return false
        }
        val budget = cash * ratio
        // Returns without advancing, unlike the failed-fill path.
        if (budget <= 1.0) return false
        // The fee is taken on top of the amount, e.g. budget 1010 at feeRate 0.01 gives amount
        // 1000 and fee 10.
        val amount = budget / (options.feeRate + 1.0)
        val fee = budget - amount
        val boughtUnits = amount * leverage / exec.close
        if (units > 0) {
            // Weighted average, e.g. 100 units at 10 plus 100 at 12 gives 11.
            avgCost = (avgCost * units + exec.close * boughtUnits) / (units + boughtUnits)
            margin += amount
            units += boughtUnits
        } else {
            margin = amount; units = boughtUnits; avgCost = exec.close; lastBuyDate = exec.date
            openCount++
            costs.add(budget)
        }
        cash -= budget
        trades.add(FxTrade(index, exec.date, FxSide.BUY, exec.close, boughtUnits, amount, fee))
        settleStep()
        return true
    }

    /** 全仓卖出。按当前 K 线收盘价成交。 */
    fun sell(): Boolean {
        if (finished || units <= 0) return false
        // Rejected without advancing; only the notice changes.
        if (!canSell()) { notice = "当日买入，暂不可卖（T+1）"; return false }
        closePosition(current().close)
        settleStep()
        return true
    }

    private fun closePosition(price: Double) {
        if (units <= 0) return
        // The fee is charged on the leveraged notional, e.g. 2000 units at 11 with feeRate 0.001
        // costs 22, so net is 10000 + 2000 - 22 = 11978.
        val gross = units * price
        val fee = gross * options.feeRate
        // Only the margin and the leveraged gain go back to cash, as in equity(); at leverage 1
        // this is gross - fee.
        val net = margin + units * (price - avgCost) - fee
        // Profit is measured against margin and feeds win count, gross win/loss and realizedTotal.
        val profit = net - margin
        cash += net
        val win = profit > 0
        if (win) openWin++
        if (profit > 0) grossWin += profit else grossLoss += abs(profit)
        realizedTotal += profit
        trades.add(FxTrade(index, current().date, FxSide.SELL, price, units, gross, fee, profit, win))
        units = 0.0; margin = 0.0; avgCost = 0.0
    }

    // ---- 推进 ----
    private fun fillProbability(k: KLine): Double {
        if (mode.fillProb >= 1.0) return 1.0
        // A bar where open, high and low are equal gets only a 5% fill chance.
        val limited = abs(k.open - k.high) < 1e-6 && abs(k.high - k.low) < 1e-6
        return if (limited) 0.05 else mode.fillProb
    }

    /**
     * Without autoSkip the index stays put, so several actions can happen on one bar.
     */
    private fun settleStep() {
        if (options.autoSkip) {
            commit()
        } else {
            panel = snapshot()
        }
    }

    private fun commit() {
        // Captured before advancing, so unless a stop fires the panel shows the state from the bar
        // the action was taken on.
        panel = snapshot()
        val n = stepBars.coerceAtLeast(1)
        repeat(n) {
            // Stops one step short and jumps to lastIndex, e.g. bars 5 and acted 4 finishes
            // instead of stepping; return exits all of commit.
            if (acted + 1 >= bars) {
                acted = bars; index = lastIndex; finish(); return
            }
            acted++
            index++
            val eq = equity()
            equityCurve.add(eq)
            if (eq > peak) peak = eq
            // E.g. peak 12000 and equity 9000 gives drawdown 0.25.
            val dd = if (peak > 0) (peak - eq) / peak else 0.0
            if (dd > maxDrawdown) maxDrawdown = dd
            // A bar counts as heavy when notional is at least 60% of equity; with leverage this
            // ratio can exceed 1.
            if (units > 0) {
                holdingBars++
                if (positionRatio() >= 0.6) heavyBars++
            }
            // Stops are checked only here, after a bar advance, never right after a buy.
            applyStops()
        }
    }

    /** 止盈/止损：触发后按当前收盘价自动平仓，并提示。 */
    private fun applyStops() {
        if (units <= 0 || avgCost <= 0) return
        val price = current().close
        // Measured on the unleveraged price, e.g. avgCost 10, close 9.5 gives -0.05, which
        // triggers a 5% stop loss.
        val pct = price / avgCost - 1
        if (options.stopProfitPct > 0 && pct >= options.stopProfitPct) {
            closePosition(current().close)
            notice = "触达止盈 ${FxFormat.pctPlain(options.stopProfitPct)}，已自动卖出"
            panel = snapshot()
        } else if (options.stopLossPct > 0 && pct <= -options.stopLossPct) {
            closePosition(current().close)
            notice = "触达止损 ${FxFormat.pctPlain(options.stopLossPct)}，已自动卖出"
            panel = snapshot()
        }
    }

    private fun positionRatio(): Double {
        val eq = equity()
        return if (eq > 0) (units * current().close) / eq else 0.0
    }

    /** 用户主动结束训练。 */
    fun finishNow() {
        if (finished) return
        // Counts the current bar as acted so hold and heavy rates use it in the denominator.
        acted = minOf(acted + 1, bars)
        finish()
    }

    private fun finish() {
        if (finished) return
        // Without autoSellAtEnd an open position is only marked at the last close, not sold.
        if (options.autoSellAtEnd && units > 0) {
            closePosition(klines[lastIndex].close)
        }
        finished = true
        val finalEq = equity(klines[lastIndex].close)
        val startClose = klines[preBars].close
        val gain = finalEq - initialCoin
        val total = finalEq / initialCoin - 1
        val stockChg = if (startClose > 0) klines[lastIndex].close / startClose - 1 else 0.0
        val winOpen = if (openCount > 0) openWin.toDouble() / openCount else 0.0
        val sec = ((System.currentTimeMillis() - startedAt) / 1000).toInt()
        val holdingRatio = if (acted > 0) holdingBars.toDouble() / acted else 0.0
        val heavyRatio = if (acted > 0) heavyBars.toDouble() / acted else 0.0
        // 99 stands in for infinite when there are wins but no losses.
        val pf = if (grossLoss > 0) grossWin / grossLoss else if (grossWin > 0) 99.0 else 0.0
        // bust is equity below 5000 and rich at least 1e8.
        result = FxResult(
            name = secretName,
            code = code,
            startDate = klines[preBars].date,
            endDate = klines[lastIndex].date,
            coinDelta = gain,
            returnPct = total,
            rangePct = stockChg,
            openCount = openCount,
            openWinRate = winOpen,
            durationSec = sec,
            holdRate = holdingRatio,
            heavyRate = heavyRatio,
            profitFactor = pf,
            maxDrawdown = maxDrawdown,
            bust = finalEq < 5000.0,
            rich = finalEq >= 1e8,
            trades = trades.toList(),
            klines = if (preBars <= lastIndex) klines.subList(preBars, lastIndex + 1).toList() else emptyList(),
            preBars = preBars,
        )
        panel = snapshot()
    }

    private fun snapshot(): FxStats {
        val fe = equity()
        // At least 1 so the rates do not divide by zero before the first step.
        val days = acted.coerceAtLeast(1)
        val posRatio = if (fe > 0) (units * current().close) / fe else 0.0
        val pf = if (grossLoss > 0) grossWin / grossLoss else if (grossWin > 0) 99.0 else 0.0
        return FxStats(
            coin = fe,
            positionPct = posRatio,
            maxDrawdown = maxDrawdown,
            profitFactor = pf,
            sessionReturn = fe / initialCoin - 1,
            openPnl = realizedTotal / initialCoin,
            holdRate = holdingBars.toDouble() / days,
            heavyRate = heavyBars.toDouble() / days,
        )
    }

    /**
     * Called by the UI after showing a notice; nothing else clears it.
     */
    fun clearNotice() { notice = null }
    fun elapsedSeconds(): Int = (((System.currentTimeMillis() - startedAt) / 1000).toInt())
}
