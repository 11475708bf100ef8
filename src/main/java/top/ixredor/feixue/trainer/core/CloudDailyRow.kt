package top.ixredor.feixue.trainer.core

/** 排行日榜一行：名次、昵称、等级、收益。 */
data class CloudDailyRow(val rank: Int, val nick: String, val level: Int, val profit: Double)
