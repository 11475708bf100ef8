package top.ixredor.feixue.trainer.ui.charts

import androidx.compose.ui.graphics.Color

/** 线序列。 */
internal class SubLine(val name: String, val color: Color, val values: List<Double?>)
