package top.ixredor.feixue.trainer.ui.charts

import androidx.compose.ui.graphics.Color
import top.ixredor.feixue.trainer.core.FxSubIndicator

/** 副图描述。 */
internal class SubPlot(
    val kind: FxSubIndicator,
    val title: String,
    val lines: List<SubLine> = emptyList(),
    val bars: SubBars? = null,
    val dots: SubDots? = null,
    val fixedRange: Pair<Double, Double>? = null,
    val zeroBase: Boolean = false,
    val legend: List<Pair<String, Color>> = emptyList(),
)
