package top.ixredor.feixue.trainer.data

import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.core.FxTrade

/* ================================================================
   训练记录
   ================================================================ */
data class TrainRecord(
    val id: Long = System.currentTimeMillis(),
    val modeId: String = "",
    val modeName: String = "",
    val name: String = "",
    val code: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val barCount: Int = 0,
    val durationSec: Int = 0,
    val coinDelta: Double = 0.0,
    val returnPct: Double = 0.0,
    val rangePct: Double = 0.0,
    val openCount: Int = 0,
    val openWinRate: Double = 0.0,
    val holdRate: Double = 0.0,
    val heavyRate: Double = 0.0,
    val maxDrawdown: Double = 0.0,
    val profitFactor: Double = 0.0,
    val star: Boolean = false,
    val time: String = FxFormat.today(),
    val trades: List<FxTrade> = emptyList(),
    val klines: List<KLine> = emptyList(),
    val preBars: Int = 0
)
