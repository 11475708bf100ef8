package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BizCardItemContent(private val items: List<Any?>) {
    // Item content of the lazy list: one card view per entry
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry must be a BizCard, or this cast throws ClassCastException.
        BizCardView(items[index] as BizCard)
    }
}
