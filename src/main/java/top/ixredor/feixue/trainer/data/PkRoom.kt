/*
 * Holds one immutable room listing; every field has to be supplied, because none has a default.
 */
package top.ixredor.feixue.trainer.data

data class PkRoom(
    val no: String,
    val tier: String,
    val base: Int,
    val name: String,
    val people: Int,
    val capacity: Int,
    val status: String,
)
