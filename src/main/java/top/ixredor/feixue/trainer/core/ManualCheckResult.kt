package top.ixredor.feixue.trainer.core

/** 手动检查更新的结果。 */
data class ManualCheckResult(val hasUpdate: Boolean, val info: UpdateInfo?, val message: String)
