package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.core.FxSession

/**
 * Holds the captured values so matchScreenLambda21 can run as a no-argument callback. invoke
 * passes all fifteen by position, so the order must track matchScreenLambda21's parameter list.
 */
class MatchScreenLambda21(
    val options: FxMode.Options,
    val feedback: HapticFeedback,
    val flag: Boolean,
    val session: FxSession,
    val scope: CoroutineScope,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
    val intStateA: MutableIntState,
    val stateC: MutableState<*>,
    val stateD: MutableState<*>,
    val otherFlag: Boolean,
    val mode: FxMode,
    val stateE: MutableState<*>,
    val stateF: MutableState<*>,
    val intStateB: MutableIntState
) : Function0<Any?> { override fun invoke(): Any? = matchScreenLambda21(options, feedback, flag, session, scope, stateA, stateB, intStateA, stateC, stateD, otherFlag, mode, stateE, stateF, intStateB) }
