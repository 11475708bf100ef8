/*
 * Holds the player's profile, funds, counters and settings as one immutable value, with the rank,
 * bust state and open win rate computed from the stored fields on each read rather than kept
 * separately.
 */
package top.ixredor.feixue.trainer.data

/**
 * 全局用户状态。
 */
data class UserState(
    // 用户
    val nickname: String = "飞雪训练者",
    val motto: String = "雪落无声，静待花开",
    val inviteCode: String = "FX0001",
    // 资金
    val snowCoin: Double = 10000.0,      // 当前模拟资金
    val crystal: Double = 5000.0,        // 可用晶石
    val crystalFrozen: Double = 0.0,     // PK 冻结
    val points: Int = 0,
    val vip: Boolean = false,
    val vipExpire: String = "",
    // 排行局数
    val sessions: Int = 0,
    val pkSessions: Int = 0,
    val pkWin: Int = 0,
    // 开拍
    val totalOpen: Int = 0,
    val totalOpenWin: Int = 0,
    // 周期
    val richTimes: Int = 0,
    val bustTimes: Int = 0,
    val holdDays: Int = 0,
    val totalSeconds: Int = 0,
    // 进度：累计播放 K 线根数
    val totalBars: Int = 0,
    // 隐私
    val hideData: Boolean = false,
    // 幸运重置券
    val resetCards: Int = 1,
    // 签到 / 社交
    val luck: Int = 0,
    val fans: Int = 0,
    val follows: Int = 0,
    // 认证
    val phone: String = "",
    val idVerified: Boolean = false,
    // 设置
    val darkSkin: Boolean = true,        // 夜间深色
    val vibrate: Boolean = true,
    val playSpeed: Double = 1.0,
    val btnAlpha: Double = 1.0,          // 按钮透明度
    val upIsRed: Boolean = true,         // 涨跌配色：涨红跌绿(true) / 涨绿跌红(false)
) {
    /**
     * Recomputed from snowCoin on every access, so the rank follows the coin balance.
     */
    val level: RankLevel get() = RankLevel.of(snowCoin)
    /**
     * The comparison is strict, so a balance exactly at BUST_LINE does not count as busted.
     */
    val busted: Boolean get() = snowCoin < BUST_LINE
    /**
     * Gives a fraction, not a percent: 3 wins in 4 opens gives 0.75. With no opens it returns 0.0
     * instead of dividing 0 by 0, which would give NaN.
     */
    val openWinRate: Double get() = if (totalOpen > 0) totalOpenWin.toDouble() / totalOpen else 0.0
}
