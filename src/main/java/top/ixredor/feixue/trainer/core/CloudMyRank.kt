package top.ixredor.feixue.trainer.core

/** 云端个人排名：名次、参与总人数与收益值。 */
data class CloudMyRank(val rank: Int, val total: Int, val value: Double = 0.0)
