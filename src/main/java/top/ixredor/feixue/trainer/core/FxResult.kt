/*
 * Bundles one run's summary figures for a code and date range, with optional trade and bar lists.
 */
package top.ixredor.feixue.trainer.core

import top.ixredor.feixue.trainer.data.KLine

/**
 * Being a data class, it compares by value and supports copy; callers may omit trades, klines and
 * preBars, which default to empty lists and zero.
 */
data class FxResult(
    val name: String,
    val code: String,
    val startDate: String,
    val endDate: String,
    val coinDelta: Double,
    val returnPct: Double,
    val rangePct: Double,
    val openCount: Int,
    val openWinRate: Double,
    val durationSec: Int,
    val holdRate: Double,
    val heavyRate: Double,
    val maxDrawdown: Double,
    val profitFactor: Double,
    val bust: Boolean,
    val rich: Boolean,
    val trades: List<FxTrade> = emptyList(),
    val klines: List<KLine> = emptyList(),
    val preBars: Int = 0
)
