package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import top.ixredor.feixue.trainer.core.FxSession

/**
 * Adapts the five captured values to a no-argument Function0; each invoke reruns pkScreenLambda.
 */
class PkScreenLambda40(private val session: FxSession, private val function: (Any?) -> Unit, private val state: MutableState<Boolean>, private val intState: MutableIntState, private val otherIntState: MutableIntState) :
    Function0<Unit> {
    override fun invoke() = pkScreenLambda(session, function, state, intState, otherIntState)
}
