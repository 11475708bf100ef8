/*
 * Shows the empty placeholder for a list with no PK records. Its action button writes into two
 * state holders owned by the caller.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import top.ixredor.feixue.trainer.R
import top.ixredor.feixue.trainer.ui.components.RefEmpty

internal class PkScreenEmptyItem(private val rankedMode: MutableState<Boolean>, private val pickTier: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        RefEmpty(R.drawable.fx_watchlist_empty, "还没有对战纪录", "去匹配一局，开启你的第一场 PK", "寻找对手") {
            // Both writes run in the same click handler, so the next recomposition sees rankedMode
            // false and pickTier true together.
            rankedMode.value = false; pickTier.value = true
        }
    }
}
