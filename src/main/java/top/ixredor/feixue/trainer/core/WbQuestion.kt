package top.ixredor.feixue.trainer.core

/** 选择题：题干、选项与正确答案下标。 */
data class WbQuestion(
    val id: String,        // 题号
    val tag: String,       // 标签
    val stem: String,      // 题干
    val options: List<String>, // 选项
    val answer: Int,       // 正确选项下标
    val explain: String,
)
