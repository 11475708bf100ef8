package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlin.jvm.internal.Lambda
import top.ixredor.feixue.trainer.data.RankEntry

/** Renders the rank entry at the given lazy list index as a row. */
class RankScreenItemContent(private val items: List<RankEntry>) : Lambda<Unit>(4),
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The scope is ignored, so the row depends only on the entry at index, which must exist.
        RankRow(entry = items[index])
    }
}
