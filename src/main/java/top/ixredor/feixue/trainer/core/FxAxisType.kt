/*
 * Chart axis scale choices, each with its display label.
 */
package top.ixredor.feixue.trainer.core

enum class FxAxisType(val label: String) { NORMAL("普通坐标"), LOG("对数坐标"), PERCENT("百分比坐标") }
