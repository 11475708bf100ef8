package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.ui.graphics.Color
import top.ixredor.feixue.trainer.ui.theme.FxColors

/**
 * 业务通用行（图标 + 标题/副标题 + 右侧数值）。
 */
data class BizRow(
    val emoji: String = "",
    val emojiColor: Color = FxColors.frost,
    val title: String,
    val sub: String = "",
    val value: String = "",
    val valueColor: Color? = null,
    val tag: String = "",
    val onClick: (() -> Unit)? = null
)
