package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableState
import top.ixredor.feixue.trainer.core.FxSession

/**
 * Forwards action, the session and five states unchanged to matchNextRound when invoked.
 */
class MatchNextRoundAction(
    val action: () -> Any?,
    val session: FxSession,
    val notice: MutableState<*>,
    val result: MutableState<*>,
    val settle: MutableState<*>,
    val selected: MutableState<*>,
    val showExit: MutableState<*>
) : Function0<Any?> { override fun invoke(): Any? = matchNextRound(action, session, notice, result, settle, selected, showExit) }
