package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableState

import top.ixredor.feixue.trainer.core.FxSession

/** 捕获历史训练页状态的回调 */
class HistoryTradeAction(val action: () -> Unit, val session: FxSession, val refresh: MutableState<Boolean>, val showExit: MutableState<Boolean>, val settled: MutableState<Boolean>, val holding: MutableState<Boolean>, val canSell: MutableState<Boolean>) : Function0<Unit> {
    /**
     * Passes the captured values through unchanged; the five states must stay in the order
     * historyTradeStep expects.
     */
    override fun invoke() { historyTradeStep(action, session, refresh, showExit, settled, holding, canSell) }
}
