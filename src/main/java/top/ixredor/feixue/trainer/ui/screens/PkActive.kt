/*
 * Immutable value tying an FxSession to its tier, base, opponent name, opponent return and ranked
 * flag.
 */
package top.ixredor.feixue.trainer.ui.screens

import top.ixredor.feixue.trainer.core.FxSession

internal data class PkActive(
    val session: FxSession,
    val tier: String,
    val base: Int,
    val oppName: String,
    val oppReturn: Double,
    val ranked: Boolean,
)
