/*
 * Ends a history training session from a button. It hides the exit prompt, closes the session,
 * records any result and marks the page settled.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import top.ixredor.feixue.trainer.core.FxSession
import top.ixredor.feixue.trainer.data.AppStore

/** 结束历史训练的按钮 */
@Composable
internal fun HistoryExitButton(session: FxSession, showExit: MutableState<Boolean>, settled: MutableState<Boolean>) {
    TextButton(onClick = { exitHistoryTrain(session, showExit, settled) }) { Text("结束训练") }
}

internal fun exitHistoryTrain(
    session: FxSession,
    showExit: MutableState<Boolean>,
    settled: MutableState<Boolean>
) {
    showExit.value = false
    session.finishNow()
    // The result can be null after finishNow; then nothing is recorded, but the page is still
    // marked settled.
    session.result?.let { AppStore.applyResult(it, "历史训练", "history", false) }
    settled.value = true
}
