package top.ixredor.feixue.trainer.data

import top.ixredor.feixue.trainer.core.FxFormat

/**
 * 预测条目。
 *
 * @param direction 预测方向
 * @param basis     预测依据
 * @param predictDate 预测日
 * @param targetDays  目标天数
 * @param startPrice  起始价
 * @param endPrice    结束价；null = 进行中
 */
data class PredictionItem(
    val id: Long = System.currentTimeMillis(),
    val name: String,
    val code: String,
    val direction: String,
    val basis: String = "",
    val predictDate: String = FxFormat.today(),
    val targetDays: Int = 5,
    val startPrice: Double = 0.0,
    val endPrice: Double? = null,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Fraction, not percent: 10.0 to 11.0 gives 0.1. Null while endPrice is null or when
     * startPrice is not positive, which avoids division by zero.
     */
    val changePct: Double?
        get() = endPrice?.let { if (startPrice > 0) it / startPrice - 1.0 else null }

    val status: String
        get() = if (endPrice == null) "进行中" else "已完成"
}
