package top.ixredor.feixue.trainer.core

/** 待入账的一笔增量（金币/水晶/积分）。 */
internal data class PendingDelta(val coin: Double, val crystal: Double, val points: Double, val reason: String, val seq: Long)
