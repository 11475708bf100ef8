package top.ixredor.feixue.trainer.data

/**
 * 金币流水。
 * delta：本次变化（正为收、负为支）；balance：变化后的余额。
 */
data class CoinLog(
    val time: Long = System.currentTimeMillis(),
    val title: String,
    val delta: Double,
    val balance: Double,
    val kind: String = "train",
)
