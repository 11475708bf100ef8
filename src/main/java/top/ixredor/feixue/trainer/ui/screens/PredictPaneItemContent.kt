/*
 * Shows the prediction input card for one case and, when the user submits, scores their guess
 * against the case's hidden future prices and records it. The selections and result live in
 * mutable states passed in by the caller, so they survive recomposition and are shared with the
 * code that owns them. The button handler reads the direction and day count at click time, sets
 * the verdict and adds a PredictionItem to AppStore.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.PredictionItem
import top.ixredor.feixue.trainer.ui.components.FxCard
import top.ixredor.feixue.trainer.ui.components.FxPrimaryButton
import top.ixredor.feixue.trainer.ui.components.FxSectionTitle
import top.ixredor.feixue.trainer.ui.components.FxSegmented
import top.ixredor.feixue.trainer.ui.theme.FxColors

/**
 * Direction is stored as a tab index: 0 means up and any other value means down, in both the
 * verdict and the saved item.
 */
internal class PredictPaneItemContent(
    private val case: PredictCase,
    private val dir: MutableIntState,
    private val days: MutableIntState,
    private val revealed: MutableState<Boolean>,
    private val verdict: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(12.dp))
        FxCard {
            FxSectionTitle("我的判断")
            Spacer(Modifier.height(8.dp))
            FxSegmented(
                tabs = listOf("看涨", "看跌"),
                selected = dir.intValue,
                onTabSelected = { dir.intValue = it },
            )
            Spacer(Modifier.height(12.dp))
            Text("目标天数", color = FxColors.textDim, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            FxSegmented(
                tabs = listOf("3 日", "5 日", "10 日"),
                selected = listOf(3, 5, 10).indexOf(days.intValue).coerceAtLeast(0),
                onTabSelected = { days.intValue = listOf(3, 5, 10)[it] },
            )
            Spacer(Modifier.height(14.dp))
            FxPrimaryButton(text = "提交并揭晓") {
                revealed.value = true
                // case.shown must be non-empty, since last() is called on it.
                val last = case.shown.last().close
                // With days 5 but only 3 future bars, the third bar's close is used; an empty
                // future falls back to last, giving a 0% change.
                val target = case.future.take(days.intValue).lastOrNull()?.close ?: last
                // For example, last 10.0 and target 11.0 give 0.1; a non-positive last yields 0.0.
                val pctChg = if (last > 0) target / last - 1.0 else 0.0
                // A zero change counts as up, so an up guess on a flat price is judged correct.
                val actualUp = pctChg >= 0
                val userUp = dir.intValue == 0
                verdict.value =
                    if (userUp == actualUp) "判断正确！${FxFormat.pct(pctChg)}"
                    else "判断错误，实际 ${FxFormat.pct(pctChg)}"
                AppStore.addPrediction(
                    PredictionItem(
                        name = case.name,
                        code = case.code,
                        direction = if (dir.intValue == 0) "看涨" else "看跌",
                        basis = "本地历史回测 · ${days.intValue} 日",
                        predictDate = case.shown.last().date,
                        targetDays = days.intValue,
                        startPrice = last,
                        endPrice = target,
                    )
                )
            }
        }
    }
}
