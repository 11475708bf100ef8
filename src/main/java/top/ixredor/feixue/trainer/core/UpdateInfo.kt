package top.ixredor.feixue.trainer.core

/** 新版本信息。 */
data class UpdateInfo(
    val code: Int,
    val ver: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val note: String,
)
