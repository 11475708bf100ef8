/*
 * Holds one workbook's display fields and its question list; total is always the current list
 * size.
 */
package top.ixredor.feixue.trainer.core

/**
 * 本地独立题库：标题/颜色/等级与题目列表。
 */
data class Workbook(
    val id: String,
    val title: String,
    val line1: String,
    val line2: String,
    val colorStart: Long,
    val colorEnd: Long,
    val accent: Long,
    val level: String,
    val questions: List<WbQuestion>,
) {
    val total get() = questions.size
}
