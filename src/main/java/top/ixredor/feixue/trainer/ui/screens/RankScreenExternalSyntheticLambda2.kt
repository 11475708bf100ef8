package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import top.ixredor.feixue.trainer.data.UserState

// Builds the rank list content from the captured screen state.
class RankScreenExternalSyntheticLambda2(
    val list: List<*>,
    val function: () -> Unit,
    val state: MutableState<*>,
    val intState: MutableIntState,
    val intState2: MutableIntState,
    val flag: Boolean,
    val list2: List<*>,
    val list3: List<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val userState: UserState,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
) : (LazyListScope) -> Any? {
    /**
     * Forwards every captured value unchanged, in constructor order, with the scope to
     * rankScreenContent, so the parameter order here must match that function's parameter order
     * exactly.
     */
    override fun invoke(scope: LazyListScope): Any? {
        return rankScreenContent(list, function, state, intState, intState2, flag, list2, list3, state2, state3,
            userState, state4, state5, scope)
    }
}
