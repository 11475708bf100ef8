package top.ixredor.feixue.trainer.data

/** 日 K 线一根（最小单位；周/月由它聚合得到） */
data class KLine(
    val date: String,   // yyyy-MM-dd
    val open: Double,
    val close: Double,
    val high: Double,
    val low: Double,
    val volume: Double,
)
