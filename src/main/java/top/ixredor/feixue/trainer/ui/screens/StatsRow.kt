/*
 * Lays out four equal-width stat cells from one UserState, each built by HStat with a value, a
 * label and a click handler; every handler writes true into the shared showStatHelp state, so the
 * code that owns that state decides what happens next.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.data.UserState

/** 4-cell horizontal stat row: 持仓时间 / 总胜率 / 暴富次数 / 破产次数.
 *  Tapping any cell sets `showStatHelp` to true. */
class StatsRow(
    private val user: UserState,
    private val showStatHelp: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each cell gets weight(1f), so the row's width is split into four equal parts
            // whatever the text length.
            HStat(FxFormat.holdings(user.holdDays), "持仓时间", Modifier.weight(1f)) { showStatHelp.value = true }
            // When totalOpen is zero the cell shows -- instead of formatting openWinRate.
            HStat(
                if (user.totalOpen > 0) FxFormat.pctPlain(user.openWinRate) else "--",
                "总胜率",
                Modifier.weight(1f),
            ) { showStatHelp.value = true }
            HStat(user.richTimes.toString(), "暴富次数", Modifier.weight(1f)) { showStatHelp.value = true }
            HStat(user.bustTimes.toString(), "破产次数", Modifier.weight(1f)) { showStatHelp.value = true }
        }
    }
}
