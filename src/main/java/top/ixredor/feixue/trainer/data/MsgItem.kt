package top.ixredor.feixue.trainer.data

// 站内消息中心条目
data class MsgItem(
    val id: Long = System.currentTimeMillis(),
    val category: String,
    val title: String,
    val content: String,
    val read: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
