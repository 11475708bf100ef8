package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableState

import top.ixredor.feixue.trainer.core.FxSession

/** 捕获历史训练页状态的回调 */
class HistoryTrainScreenLambda25(val action: () -> Unit, val session: FxSession, val state1: MutableState<Boolean>, val state2: MutableState<Boolean>, val state3: MutableState<Boolean>, val state4: MutableState<Boolean>, val state5: MutableState<Boolean>) : Function0<Unit> {
    /**
     * Passes the captured values through unchanged; state1 to state5 must stay in the order
     * historyTrainScreenLambda expects.
     */
    override fun invoke() { historyTrainScreenLambda(action, session, state1, state2, state3, state4, state5) }
}
