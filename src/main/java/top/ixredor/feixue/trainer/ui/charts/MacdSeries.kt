/*
 * Holds the dif, dea and hist value lists of one MACD series for charts.
 */
package top.ixredor.feixue.trainer.ui.charts

internal data class MacdSeries(
    val dif: List<Double>,
    val dea: List<Double>,
    val hist: List<Double>,
)
