/*
 * Immutable value carrying one mode's display texts, accent colour, tags, enabled flag and
 * onContinue callback.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.ui.graphics.Color

internal data class ModeIntro(
    val emoji: String,
    val name: String,
    val sub: String,
    val desc: String,
    val accent: Color,
    val tags: List<String>,
    val enabled: Boolean,
    val onContinue: () -> Unit,
)
