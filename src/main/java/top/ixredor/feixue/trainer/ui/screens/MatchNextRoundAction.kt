package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableState
import top.ixredor.feixue.trainer.core.FxSession

/**
 * Forwards action, the session and five states unchanged to matchScreenLambda32 when invoked.
 */
class MatchScreenLambda32(
    val action: () -> Any?,
    val session: FxSession,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
    val stateC: MutableState<*>,
    val stateD: MutableState<*>,
    val stateE: MutableState<*>
) : Function0<Any?> { override fun invoke(): Any? = matchScreenLambda32(action, session, stateA, stateB, stateC, stateD, stateE) }
