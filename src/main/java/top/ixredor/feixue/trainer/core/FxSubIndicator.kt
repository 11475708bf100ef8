/*
 * Enumerates the sub-chart indicators a user can pick. Each carries a short label and a display
 * description, and the declaration order sets the order of entries().
 */
package top.ixredor.feixue.trainer.core

/** 可选的副图指标 */
enum class FxSubIndicator(val label: String, val desc: String) {
    VOL("VOL", "成交量"), AMOUNT("AMOUNT", "成交额"),
    MACD("MACD", "指数平滑异同"), KDJ("KDJ", "随机指标"),
    SKDJ("SKDJ", "慢速随机"), RSI("RSI", "相对强弱"),
    WR("WR", "威廉指标"), BIAS("BIAS", "乖离率"),
    CCI("CCI", "顺势指标"), OBV("OBV", "能量潮"),
    ATR("ATR", "真实波幅"), DMI("DMI", "趋向指标"),
    MTM("MTM", "动量指标"), BOLL("BOLL", "布林带"), SAR("SAR", "抛物线转向")
}
