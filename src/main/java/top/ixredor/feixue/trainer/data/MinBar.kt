package top.ixredor.feixue.trainer.data

/** 一分钟分时一根（time=时间, price=价格, avg=均价, volume=量） */
data class MinBar(
    val time: String,
    val price: Double,
    val avg: Double,
    val volume: Long,
)
