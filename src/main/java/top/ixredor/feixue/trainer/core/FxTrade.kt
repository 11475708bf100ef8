/*
 * Immutable record of one fill at a bar: price, size, cash amount and fee, with close-out profit
 * and the win flag defaulting to none.
 */
package top.ixredor.feixue.trainer.core

data class FxTrade(
    val barIndex: Int,
    val date: String,
    val side: FxSide,
    val price: Double,
    val units: Double,
    val amount: Double,          // 成交金额
    val fee: Double,             // 手续费
    val realized: Double = 0.0,  // 平仓实现盈亏
    val win: Boolean = false,
)
