/*
 * Hands a triple of match parameters and the shared state holders from a coroutine caller straight
 * to startPkMatch.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Triple
import top.ixredor.feixue.trainer.data.StockRepository

/** 在协程里发起匹配：把 t.second、t.first 和当前排位模式交给 [startPkMatch]。 */
internal suspend fun pkMatchJob(
    t: Triple<String, Int, String>,
    rankedMode: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    repo: StockRepository,
    active: MutableState<PkActive?>,
) {
    // rankedMode.value is read once here, so a later toggle does not change the value this call
    // passed on.
    startPkMatch(busy, err, repo, active, t.second, t.first, rankedMode.value)
}
