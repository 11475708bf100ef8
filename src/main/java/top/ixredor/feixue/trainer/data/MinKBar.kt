package top.ixredor.feixue.trainer.data

// 单根分钟K线
data class MinKBar(
    val date: String,
    val time: String,
    val open: Double,
    val close: Double,
    val high: Double,
    val low: Double,
    val volume: Long,
)
