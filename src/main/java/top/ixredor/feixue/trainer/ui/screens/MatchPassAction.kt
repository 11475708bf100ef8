package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.core.FxSession

/**
 * Captures the same thirteen values as MatchScreenLambda23 but forwards them to
 * matchScreenLambda25. The argument order must follow that function's parameters.
 */
class MatchScreenLambda25(
    val options: FxMode.Options,
    val feedback: HapticFeedback,
    val session: FxSession,
    val scope: CoroutineScope,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
    val intStateA: MutableIntState,
    val stateC: MutableState<*>,
    val stateD: MutableState<*>,
    val flag: Boolean,
    val mode: FxMode,
    val stateE: MutableState<*>,
    val stateF: MutableState<*>
) : Function0<Any?> { override fun invoke(): Any? = matchScreenLambda25(options, feedback, session, scope, stateA, stateB, intStateA, stateC, stateD, flag, mode, stateE, stateF) }
