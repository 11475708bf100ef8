/*
 * Immutable value pairing a name and code with pattern, price, change and extra text.
 */
package top.ixredor.feixue.trainer.ui.screens

internal data class PatternHit(
    val name: String,
    val code: String,
    val pattern: String,
    val price: Double,
    val changePct: Double,
    val extra: String,
)
