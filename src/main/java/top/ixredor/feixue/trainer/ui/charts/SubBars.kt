package top.ixredor.feixue.trainer.ui.charts

import androidx.compose.ui.graphics.Color

/** 直方图序列。 */
internal class SubBars(
    val values: List<Double>,
    val upFlags: List<Boolean>? = null,
    val signColor: Boolean = false,
    val color: Color? = null,
    val fromBottom: Boolean = true,
)
