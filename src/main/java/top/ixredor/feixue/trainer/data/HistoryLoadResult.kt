/*
 * Groups loaded intraday, daily and minute-bar history with available days and an optional error.
 */
package top.ixredor.feixue.trainer.data

data class HistoryLoadResult(
    val days: List<IntradayDay>,
    val daily: List<KLine>,
    val rawMins: List<MinKBar>,
    val availableDays: List<String>,
    val error: String?
)
