package top.ixredor.feixue.trainer.ui.components

import androidx.compose.ui.graphics.Color

/** 光辉调色带（主色 + 宝石点缀）。 */
private data class HeroGlowPalette(val main: Color, val gem: Color)
