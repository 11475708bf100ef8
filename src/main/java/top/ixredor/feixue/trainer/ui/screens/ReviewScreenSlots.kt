/*
 * Supplies lazy-list item slots for the review screen: two empty-state placeholders built with
 * FxEmpty and a fixed trailing gap.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.ixredor.feixue.trainer.ui.components.FxEmpty

/**
 * 复盘列表用到的空状态与尾部留白。
 */
internal object ReviewScreenSlots {

    internal val emptyRecords: @Composable LazyItemScope.() -> Unit = {
        FxEmpty(
            icon = "📖",
            title = "还没有可复盘的训练",
            message = "先去训练一局，这里会自动给出诊断",
        )
    }

    /**
     * Unlike emptyRecords, this passes no message, so only the icon and title are supplied.
     */
    internal val emptyNotes: @Composable LazyItemScope.() -> Unit = {
        FxEmpty(
            icon = "🗒️",
            title = "还没有任何笔记",
        )
    }

    /**
     * Adds a fixed 20 dp gap as the list's last item.
     */
    internal val listEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(20.dp))
    }
}
