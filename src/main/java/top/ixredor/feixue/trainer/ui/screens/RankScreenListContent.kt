/*
 * Holds the rank screen's inputs and state holders, and works as a function of LazyListScope, so
 * it can be passed to a lazy list as its content builder. Invoking it hands every captured value,
 * plus the scope, to rankScreenContent.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import top.ixredor.feixue.trainer.core.CloudMyRank
import top.ixredor.feixue.trainer.data.RankEntry
import top.ixredor.feixue.trainer.data.UserState

// Builds the rank list content from the captured screen state.
class RankScreenListContent(
    val periods: List<String>,
    val onBack: () -> Unit,
    val showRules: MutableState<Boolean>,
    val board: MutableIntState,
    val period: MutableIntState,
    val useCloud: Boolean,
    val boards: List<String>,
    val rows: List<RankEntry>,
    val loading: MutableState<Boolean>,
    val remote: MutableState<List<RankEntry>?>,
    val user: UserState,
    val myDaily: MutableState<CloudMyRank?>,
    val mySeason: MutableState<CloudMyRank?>,
) : (LazyListScope) -> Any? {
    override fun invoke(scope: LazyListScope): Any? {
        // Arguments go in the order the constructor declares them, with the list scope last, and
        // rankScreenContent's result is returned unchanged.
        return rankScreenContent(periods, onBack, showRules, board, period, useCloud, boards, rows, loading, remote,
            user, myDaily, mySeason, scope)
    }
}
