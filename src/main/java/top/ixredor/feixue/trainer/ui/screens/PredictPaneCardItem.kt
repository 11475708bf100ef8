/*
 * Renders the result card shown for a prediction case: a verdict line, three cells comparing the
 * last shown close with a later close, and a button that loads another case. The verdict and
 * future-day count come from state holders owned by the caller. The button launches
 * predictPaneNextCase in the caller's coroutine scope with the shared loading, revealed, verdict
 * and case holders. The day count stays with the caller.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.data.StockRepository
import top.ixredor.feixue.trainer.ui.components.FxCard
import top.ixredor.feixue.trainer.ui.components.FxPrimaryButton
import top.ixredor.feixue.trainer.ui.theme.FxColors

@Composable
internal fun LazyItemScope.PredictPaneCardItem(
    case: PredictCase,
    coroutineScope: CoroutineScope,
    repository: StockRepository,
    verdict: MutableState<String?>,
    days: MutableIntState,
    loading: MutableState<Boolean>,
    revealed: MutableState<Boolean>,
    caseState: MutableState<PredictCase?>
) {
    Spacer(Modifier.height(12.dp)); FxCard {
        // The verdict is green-for-up coloured only when its text begins with 判断正确; a null or any
        // other verdict uses the down colour.
        Text(verdict.value.orEmpty(), color = if (verdict.value?.startsWith("判断正确") == true) FxColors.up else FxColors.down, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Only the first days.intValue future bars count. With zero days or no future bars, last
        // falls back to base, so the change shown is 0%. Example: base 10.0, days 3 and a third
        // future close of 11.0 gives 10.0%.
        val base = case.shown.last().close; val shown = case.future.take(days.intValue); val last = shown.lastOrNull()?.close ?: base
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            Cell("预测日收盘", FxFormat.dec(base)); Cell("${days.intValue} 日后收盘", FxFormat.dec(last))
            // A non-positive base reports 0.0 instead of dividing. A flat move (last == base) is
            // coloured as up.
            Cell("后续涨跌", FxFormat.pct(if (base > 0) last / base - 1 else 0.0), if (last >= base) FxColors.up else FxColors.down)
        }
        Spacer(Modifier.height(14.dp))
        FxPrimaryButton("再来一题", onClick = { coroutineScope.launch { predictPaneNextCase(loading, revealed, verdict, repository, caseState) } })
    }
}
