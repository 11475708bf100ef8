/*
 * Defines a trainable mode as an immutable data class of display text, bar counts, market labels,
 * leverage, T+0 and fill probability, with defaults for all but the first five fields. The nested
 * Options class holds per-session training settings. Its three derived split properties each clamp
 * splitLevel to 1..5 before use. So splitLevel 7 yields 1.0, 五级仓 and "100%", and splitLevel 0
 * yields 0.2, 一级仓 and "20%".
 */
package top.ixredor.feixue.trainer.core

/**
 * 一个可训练模式的定义。
 */
data class FxMode(
    val id: String,
    val name: String,
    val sub: String,
    val desc: String,
    val bars: Int,                                  // K线数
    val barOptions: List<Int> = listOf(50, 150, 250),
    val preBars: Int = 720,                          // 开局前的历史K线数
    val market: String = "A股",
    val family: String = "A股",
    val vip: Boolean = false,
    val enabled: Boolean = true,
    val leverage: Double = 1.0,
    val t0: Boolean = false,                         // 允许 T+0
    val fillProb: Double = 1.0,                    // 成交概率
    val emoji: String = "🎯",
    val accent: Long = 0xFF4FB8FF,
) {
    /** 训练选项 */
    data class Options(
        val vibrate: Boolean = true,
        val landscape: Boolean = false,               // 横屏
        val splitLevel: Int = 5,                           // 分仓等级 1-5（20%-100%）
        val sameKey: Boolean = false,                  // 同键加减仓
        val autoSkip: Boolean = true,                 // 全仓自动跳空
        val weekMonthDaily: Boolean = true,           // 周/月末日线
        val pauseAtOpen: Boolean = false,             // 开盘暂停
        val coinRatio: Double = 1.0,                  // 投入比例
        val autoNext: Boolean = true,               // 自动跳转下一支股票
        val removeSt: Boolean = true,                 // 剔除 ST 股票
        val timeRange: String = "不限",                // 时间范围
        val market: String = "不限",                   // 市场范围
        val limitBoards: String = "不限",             // 板块限制
        val leverageOn: Boolean = false,              // 杠杆启用
        val leverage: Double = 1.0,                   // 杠杆倍数
        val stopProfitPct: Double = 0.0,
        val stopLossPct: Double = 0.0,
        val autoSellAtEnd: Boolean = true,
        val feeRate: Double = 0.0003,
    ) {
        /** 分仓比例（splitLevel/5） */
        val splitRatio: Double get() = splitLevel.coerceIn(1, 5) * 0.2

        /** 「一级仓」…「五级仓」 */
        val splitLevelName: String get() = LEVEL_NAMES[splitLevel.coerceIn(1, 5) - 1]

        /** 「20%」…「100%」 */
        val splitLevelPct: String get() = "${splitLevel.coerceIn(1, 5) * 20}%"

        /**
         * A single list shared by every Options instance, so the derived name property allocates
         * nothing per call.
         */
        companion object {
            /**
             * Indexed by clamped level minus one, so entry i names level i+1. The list must keep
             * exactly five entries in this order to match the 1..5 clamp.
             */
            val LEVEL_NAMES = listOf("一级仓", "二级仓", "三级仓", "四级仓", "五级仓")
        }
    }
}
