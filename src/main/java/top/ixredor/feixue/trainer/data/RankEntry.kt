package top.ixredor.feixue.trainer.data

/** 排行榜条目 */
data class RankEntry(
    val rank: Int,
    val name: String,
    val wealth: String,               // 财富值
    val vip: Boolean = false,
    val richBadge: String? = null,
    val bustBadge: String? = null,
    val delta: Int? = null,           // 名次变化
)
