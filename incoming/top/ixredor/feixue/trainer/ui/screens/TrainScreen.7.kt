package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.ixredor.feixue.trainer.ui.theme.FxColors

// Click handler of a selectable option: stores the chosen value.
private fun selectOption(s: String, state: MutableState<String>) {
    state.value = s
}

// Checks the chosen target and range, then starts training with the number of
// trading days from the local quote dates that fall inside the range.
private fun startTraining(
    dates: List<String>,
    onStartTraining: (target: String, startDate: String, endDate: String, tradingDays: Int) -> Unit,
    target: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
    error: MutableState<String?>,
) {
    // The first failing check sets the message, and null means all passed.
    error.value = when {
        target.value.isBlank() -> "请选择训练标的"
        start.value.isBlank() || end.value.isBlank() -> "请选择训练区间"
        dates.isEmpty() -> "该标的暂无本地行情数据"
        else -> null
    }
    if (error.value == null) {
        // Dates are compared as strings, so the count holds only when every date uses one
        // zero-padded year-month-day form. Both ends are inclusive.
        val days = dates.count { it >= start.value && it <= end.value }
        // A range holding four or fewer local dates, or none at all, is rejected without calling
        // the callback.
        if (days < 5) {
            error.value = "区间过短，至少需要 5 个交易日"
        } else {
            onStartTraining(target.value, start.value, end.value, days)
        }
    }
}

@Composable
private fun DividerLine() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp)
            .height(0.6.dp)
            .background(FxColors.hairline),
    )
}
