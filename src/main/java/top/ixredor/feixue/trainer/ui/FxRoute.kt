package top.ixredor.feixue.trainer.ui

/** 导航意图。 */
sealed interface FxRoute {
    /** 走势复盘。 */
    data class History(
        val code: String,
        val name: String,
        val period: String,
        val anchor: String,
        val days: Int,
    ) : FxRoute

    /** 形态匹配。 */
    data class Match(
        val modeId: String,
        val bars: Int,
        val preset: String? = null,
        val start: String? = null,
        val end: String? = null,
    ) : FxRoute

    /**
     * 打开二级页。key 来自 [SubKeys]；[arg] 为附加参数，默认为空。
     */
    data class Sub(
        val key: String,
        val arg: String = "",
    ) : FxRoute
}
