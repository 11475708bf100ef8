package top.ixredor.feixue.trainer.ui.charts

import androidx.compose.ui.graphics.Color

/** 点序列。 */
internal class SubDots(val values: List<Double?>, val color: Color)
