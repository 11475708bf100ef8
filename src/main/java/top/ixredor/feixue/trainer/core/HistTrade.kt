/*
 * Immutable record of one trade keyed by step and day, with realized profit defaulting to zero.
 */
package top.ixredor.feixue.trainer.core

data class HistTrade(
    val step: Int,
    val day: Int,
    val time: String,
    val side: FxSide,
    val price: Double,
    val units: Double,
    val amount: Double,
    val fee: Double,
    val realized: Double = 0.0,
)
