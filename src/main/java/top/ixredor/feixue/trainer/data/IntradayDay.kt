package top.ixredor.feixue.trainer.data

/** 一个交易日的分钟数据（开盘→收盘） */
data class IntradayDay(
    val date: String,
    val prevClose: Double,
    val bars: List<MinBar>,
)
