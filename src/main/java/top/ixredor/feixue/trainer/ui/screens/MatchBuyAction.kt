package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.core.FxSession

/**
 * Holds the captured values so matchBuy can run as a no-argument callback. invoke
 * passes all fifteen by position, so the order must track matchBuy's parameter list.
 */
class MatchBuyAction(
    val options: FxMode.Options,
    val feedback: HapticFeedback,
    val sameKey: Boolean,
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
    val period: MutableState<*>,
    val resetKey: MutableIntState
) : Function0<Any?> { override fun invoke(): Any? = matchBuy(options, feedback, sameKey, session, scope, notice, result, tick, settle, selected, designated, mode, showExit, period, resetKey) }
