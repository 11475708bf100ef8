/*
 * Candle drawing styles for price charts, each with a label.
 */
package top.ixredor.feixue.trainer.core

enum class FxCandleStyle(val label: String) { HOLLOW("空心K线"), SOLID("实心K线"), LINE("收盘线"), BAR("美国线") }
