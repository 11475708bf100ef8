package top.ixredor.feixue.trainer.core

/** 一行排行。 */
data class CloudRankRow(
    val rank: Int, val nick: String, val level: Int, val levelTitle: String,
    val coin: Double, val rate: Double, val games: Int,
)
