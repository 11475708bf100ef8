/*
 * Holds one ranked row with a name, title, level and a win rate kept as text.
 */
package top.ixredor.feixue.trainer.data

data class PkRankEntry(
    val rank: Int,
    val name: String,
    val title: String,
    val level: Int,
    val winRate: String,
)
