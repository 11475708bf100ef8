/*
 * Shows the history-training sheet as a rounded 560dp panel with a top bar and a scrollable setup
 * panel. The caller owns showHistory, and both closing the sheet and picking a session set it to
 * false. A picked session's five values then go unchanged to onStartHistory.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import top.ixredor.feixue.trainer.ui.components.FxTopBar
import top.ixredor.feixue.trainer.ui.theme.FxColors

@Composable
internal fun TrainScreenHistoryContent(
    showHistory: MutableState<Boolean>,
    onStartHistory: (String, String, String, String, Int) -> Unit
) {
    Column(Modifier.fillMaxWidth().height(560.dp).clip(RoundedCornerShape(18.dp)).background(FxColors.sheetBg)) {
        // The back action only clears showHistory and starts nothing.
        FxTopBar("历史训练", { showHistory.value = false })
        // weight(1f) gives this column only the height left after the top bar, so verticalScroll
        // gets a bounded height to scroll within.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Close the history sheet before starting the chosen session
            HistorySetupPanel({ contest, name, phase, device, rounds ->
                showHistory.value = false
                onStartHistory(contest, name, phase, device, rounds)
            })
        }
    }
}
