/*
 * Holds one immutable note; only type and title must be supplied.
 */
package top.ixredor.feixue.trainer.data

/**
 * The default id comes from the millisecond clock, so notes made within the same millisecond can
 * share it.
 */
data class NoteItem(
    val id: Long = System.currentTimeMillis(),
    val type: String,
    val title: String,
    val content: String = "",
    val symbol: String = "",
    val position: String = "空仓",
    val emotion: String = "平静",
    val visibility: String = "仅自己",
    val strategyId: Long = 0,
    val score: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
