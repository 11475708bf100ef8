package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import top.ixredor.feixue.trainer.core.FxSession

/**
 * Adapts the five captured values to a no-argument Function0; each invoke reruns pkTradeStep.
 */
class PkTradeAction(private val session: FxSession, private val op: (Any?) -> Unit, private val ended: MutableState<Boolean>, private val tick: MutableIntState, private val remain: MutableIntState) :
    Function0<Unit> {
    override fun invoke() = pkTradeStep(session, op, ended, tick, remain)
}
