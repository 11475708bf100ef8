package top.ixredor.feixue.trainer.ui.components

import androidx.compose.ui.graphics.Color
import top.ixredor.feixue.trainer.ui.theme.FxColors

/** FxKvRow 的行颜色：不论下标，恒为正文色。 */
private object FxKvRowColor : (Int) -> Color { override fun invoke(index: Int): Color = FxColors.text }
