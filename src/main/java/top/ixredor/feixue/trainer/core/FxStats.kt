package top.ixredor.feixue.trainer.core

/** Derived session statistics. */
data class FxStats(
    val coin: Double = 0.0,
    val positionPct: Double = 0.0,
    val maxDrawdown: Double = 0.0,
    val profitFactor: Double = 0.0,
    val sessionReturn: Double = 0.0,
    val openPnl: Double = 0.0,
    val holdRate: Double = 0.0,
    val heavyRate: Double = 0.0,
)
