package top.ixredor.feixue.trainer.data

/**
 * 策略实体类
 */
data class Strategy(
    val id: Long = System.currentTimeMillis(),
    val name: String,
    val desc: String = "",
    val market: String = "不限",
    val period: String = "短线",
    val isMain: Boolean = false,
    val autoCheck: Boolean = false,

    val buyConds: List<String> = emptyList(),    // 买入条件
    val sellConds: List<String> = emptyList(),   // 卖出条件
    val holdConds: List<String> = emptyList(),   // 持有条件
    val idleConds: List<String> = emptyList(),   // 观望
    val createdAt: Long = System.currentTimeMillis()
)
