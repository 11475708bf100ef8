/*
 * Immutable value holding both returns, pay, fee, delta and win flag, plus tier, base and ranked
 * flag.
 */
package top.ixredor.feixue.trainer.ui.screens

internal data class PkOutcome(
    val tier: String,
    val base: Int,
    val myReturn: Double,
    val oppReturn: Double,
    val pay: Double,
    val fee: Double,
    val delta: Double,
    val win: Boolean,
    val ranked: Boolean,
)
