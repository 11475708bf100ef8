package top.ixredor.feixue.trainer.data

/** 自选股：代码、名称与加入时间。 */
data class WatchItem(
    val code: String,
    val name: String,
    val addedAt: Long = System.currentTimeMillis(),
)
