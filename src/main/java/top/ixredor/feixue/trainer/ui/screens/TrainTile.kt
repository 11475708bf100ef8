package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.ui.graphics.Color

/** Tile entry: index, title, accent colour and click action. */
data class Tile(
    val idx: Int,
    val title: String,
    val accent: Color,
    val click: () -> Unit,
)
