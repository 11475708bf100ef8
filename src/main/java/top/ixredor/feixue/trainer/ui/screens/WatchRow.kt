package top.ixredor.feixue.trainer.ui.screens

import top.ixredor.feixue.trainer.data.KLine

/** 监视列表一行：代码、名称、最新 K 线、涨跌与 K 线序列。 */
internal data class WatchRow(
    val code: String, val name: String, val last: KLine, val chg: Double,
    val klines: List<KLine>,
)
