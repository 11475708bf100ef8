package top.ixredor.feixue.trainer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** 表单项：标题 / 是否加宽 / 是否另起一行 / 内容。 */
class FxSetItem(val title: String, val wide: Boolean = false, val newRow: Boolean = false, val content: @Composable RowScope.() -> Unit = {})
