package top.ixredor.feixue.trainer.core

/**
 * 飞雪训练 · 全站品牌词常量。
 */
object FxNames {
    /** 应用名 */
    const val APP = "飞雪训练"

    /** 应用副标题 / 关于页品牌 */
    const val APP_SUB = "飞雪 · A股模拟训练"

    /** 货币 */
    const val COIN = "雪花币"

    /** 积分 */
    const val POINT = "雪花积分"

    /** 会员品牌 */
    const val VIP = "飞雪超级会员"

    /** 推广员身份 */
    const val PROMOTER = "飞雪推广员"

    /** 重置次数道具名 */
    const val RESET_CARD = "雪花重置卡"

    /** 挑战赛名称 */
    const val PEAK_CHALLENGE = "雪峰挑战"

    /** 抽奖系统名称 */
    const val LUCK = "雪运祝福"

    /** 策略库 */
    const val STRATEGY_LIB = "策略库"
}
