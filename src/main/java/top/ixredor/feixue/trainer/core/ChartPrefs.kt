package top.ixredor.feixue.trainer.core

/**
 * K 线图显示设置：
 * - 样式与坐标类型
 * - 初始 K 线数 / 右侧边距 / 水印
 * - 成本线 / 最后价格线 / 涨跌颜色标记
 * - 主图均线及其周期、副图指标
 */
data class ChartPrefs(
    val style: FxCandleStyle = FxCandleStyle.HOLLOW,
    val axisType: FxAxisType = FxAxisType.NORMAL,
    val initCount: Int = 60,
    val rightMargin: Boolean = false,
    val watermark: Boolean = true,
    val costLine: Boolean = true,
    val lastLine: Boolean = true,
    val limitColor: Boolean = true,
    val maMain: Boolean = true,
    val maPeriods: List<Int> = listOf(5, 10, 20),
    val subs: List<FxSubIndicator> = listOf(FxSubIndicator.VOL, FxSubIndicator.MACD),
) {
    /** 最多 2 个副图指标生效。 */
    val activeSubs: List<FxSubIndicator> get() = subs.take(2)
    /** 最多 4 个均线周期生效。 */
    val activeMaPeriods: List<Int> get() = maPeriods.take(4)
}
