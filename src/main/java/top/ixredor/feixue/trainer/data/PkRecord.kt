/*
 * Holds one immutable contest record with both returns, a delta, a fee and a text result.
 */
package top.ixredor.feixue.trainer.data

/**
 * The id and createdAt defaults each read the clock separately, so the two values may differ.
 */
data class PkRecord(
    val id: Long = System.currentTimeMillis(),
    val kind: String,
    val room: String = "",
    val base: Int = 1000,
    val opponents: List<String> = emptyList(),
    val myReturn: Double = 0.0,
    val oppReturn: Double = 0.0,
    val delta: Double = 0.0,
    val fee: Double = 0.0,
    val result: String = "平",
    val createdAt: Long = System.currentTimeMillis(),
)
