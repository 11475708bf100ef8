package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.core.FxSession

/**
 * Captures the same thirteen values as MatchSellAction but forwards them to
 * matchFinish. The argument order must follow that function's parameters.
 */
class MatchFinishAction(
    val options: FxMode.Options,
    val feedback: HapticFeedback,
    val session: FxSession,
    val scope: CoroutineScope,
    val notice: MutableState<*>,
    val result: MutableState<*>,
    val tick: MutableIntState,
    val settle: MutableState<*>,
    val selected: MutableState<*>,
    val designated: Boolean,
    val mode: FxMode,
    val showExit: MutableState<*>,
    val period: MutableState<*>
) : Function0<Any?> { override fun invoke(): Any? = matchFinish(options, feedback, session, scope, notice, result, tick, settle, selected, designated, mode, showExit, period) }
