/*
 * Runs a replay of minute bars from history. A one-time LaunchedEffect loads the days and builds
 * two sessions from the same bars. The HistorySession drives what is shown: day, bar, chart,
 * equity and notices. The FxSession keeps the trade record used to settle. Each button wraps a
 * step on both sessions in HistoryTradeAction, so historyTradeStep runs after it. That step copies
 * holding and canSell from the FxSession, flips refresh and settles through exitHistoryTrain once
 * the session finishes. What is drawn depends, in order, on error, on whether both sessions exist,
 * and on settled.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.core.FxSession
import top.ixredor.feixue.trainer.core.FxSessionFactory
import top.ixredor.feixue.trainer.core.HistorySession
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.BUST_RESET_COIN
import top.ixredor.feixue.trainer.data.KLine
import top.ixredor.feixue.trainer.data.TencentApi
import top.ixredor.feixue.trainer.ui.charts.TrendChart
import top.ixredor.feixue.trainer.ui.theme.FxChart

/**
 * 历史训练（分时回放）：锚定日起 [days] 个交易日的 [period] 分钟 K，逐根推进，
 * 全仓买入 / 卖出（T+1）/ 持有；结束后按「历史训练」结算，不影响账户。
 */
@Composable
fun HistoryTrainScreen(code: String, name: String, period: String, anchor: String, days: Int, onBack: () -> Unit) {
    // hist and session are set together only after a successful load, so the trading view needs
    // both to be non-null; with either one missing the loading text stays up.
    val hist = remember { mutableStateOf<HistorySession?>(null) }
    val session = remember { mutableStateOf<FxSession?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The value of refresh means nothing; it is flipped after every step and read in the trading
    // branch, so the screen recomposes when the session objects change.
    val refresh = remember { mutableStateOf(false) }
    val showExit = remember { mutableStateOf(false) }
    val settled = remember { mutableStateOf(false) }
    // holding and canSell are copies of FxSession state taken after each step; until the first
    // step both are false, so the sell key starts disabled.
    val holding = remember { mutableStateOf(false) }
    val canSell = remember { mutableStateOf(false) }
    val full = TencentApi.fullCode(code)
    // When name is blank, the title falls back to the upper-cased code from TencentApi.fullCode.
    val title = name.ifBlank { full.uppercase() }

    // Keyed on Unit, so the load runs once per entry into composition; changed arguments on a
    // later recomposition do not reload.
    LaunchedEffect(Unit) {
        // runCatching turns any thrown exception into null, which takes the same path as a result
        // with an error or with no days; a result's own error text wins over the generic message.
        val res = runCatching {
            // A blank anchor picks loadMinuteHistory; otherwise loadHistoryTrainResult loads from
            // the given anchor.
            if (anchor.isBlank()) loadMinuteHistory(full, period, days) else loadHistoryTrainResult(full, period, days, anchor)
        }.getOrNull()
        if (res == null || res.error != null || res.days.isEmpty()) {
            error.value = res?.error ?: "未取到分钟行情，请检查网络，或稍后重试"
            return@LaunchedEffect
        }
        // The settling session replays the same minute bars; a day's date keeps its T+1 rule in step.
        val dates = res.days.map { it.date }.toSet()
        // Minute bars whose date is not among the result's days are dropped. For example, raw
        // minutes over four dates with only three in days leave the fourth date out of the
        // FxSession. Volume is widened to Double for KLine.
        val klines = res.rawMins.filter { it.date in dates }
            .map { KLine(it.date, it.open, it.close, it.high, it.low, it.volume.toDouble()) }
        val fx = FxSessionFactory.createFromKlines(HISTORY_MODE, FxMode.Options(), full, title, klines, BUST_RESET_COIN)
        // A null from createFromKlines ends the load with the error below, which ties failure to
        // fewer than 5 bars; hist is then never set.
        if (fx == null) {
            error.value = "分钟 K 不足 5 根，请增加训练天数或缩短周期"
            return@LaunchedEffect
        }
        hist.value = HistorySession(BUST_RESET_COIN, res.days)
        session.value = fx
    }

    // h and fx are read once per composition, and the buy, sell and hold actions below capture
    // these values.
    val h = hist.value
    val fx = session.value
    // While a session exists and is not settled, Back opens the exit dialog; before loading ends,
    // after an error or after settlement it leaves at once. The header text below follows the same
    // rule.
    BackHandler { if (fx != null && !settled.value) showExit.value = true else onBack() }

    Column(Modifier.fillMaxSize().background(FxChart.bg)) {
        Row(
            Modifier.fillMaxWidth().background(FxChart.headerBrush).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("‹ 返回", color = FxChart.textDim, fontSize = 14.sp, modifier = Modifier.clickable {
                if (fx != null && !settled.value) showExit.value = true else onBack()
            })
            Spacer(Modifier.weight(1f))
            Text("历史训练 · $title", color = FxChart.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // A period such as "m5" shows as "5分"; removePrefix leaves a value without the prefix
            // unchanged.
            Text(period.removePrefix("m") + "分", color = FxChart.textFaint, fontSize = 12.sp)
        }
        when {
            // The error branch comes first, so a failed load never shows the loading text.
            error.value != null -> Column(
                Modifier.fillMaxSize().padding(28.dp),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(error.value ?: "", color = FxChart.textDim, fontSize = 14.sp, lineHeight = 21.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(18.dp))
                HistoryKey("返回", FxChart.frost, Modifier.fillMaxWidth()) { onBack() }
            }
            h == null || fx == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("正在加载分钟行情…", color = FxChart.textDim, fontSize = 14.sp)
            }
            // If fx.result is null here, nothing is drawn below the header.
            settled.value -> fx.result?.let { HistoryResult(it.returnPct, it.coinDelta, it.openCount, it.maxDrawdown, it.startDate, it.endDate, onBack) }
            else -> {
                refresh.value   // sessions are plain objects; the flag recomposes after each step
                val day = h.day()
                val bar = h.bar()
                // Change is measured against the previous day's close. Price 10.5 over prevClose
                // 10 gives 0.05. A prevClose of 0 or less gives 0 rather than dividing by it.
                val chg = if (day.prevClose > 0) bar.price / day.prevClose - 1 else 0.0
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                    HistoryStat("第 ${h.dayIdx + 1}/${h.days.size} 天", day.date)
                    // A four-character time such as "0935" shows as "09:35"; any other length is
                    // shown as is.
                    HistoryStat(bar.time.let { if (it.length == 4) it.take(2) + ":" + it.drop(2) else it }, FxFormat.dec(bar.price))
                    HistoryStat("涨跌", FxFormat.pct(chg))
                    HistoryStat("资产", FxFormat.num(h.equity()))
                    HistoryStat("剩余", "${h.remainSteps} 根")
                }
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    TrendChart(day.bars, day.prevClose, h.revealedInDay, upIsRed = AppStore.user.upIsRed)
                }
                // A HistorySession notice takes priority. Otherwise a held position shows its
                // cost, plus the same-day note when h.canSell() is false.
                Text(
                    h.notice ?: if (holding.value) "持仓成本 ${FxFormat.dec(h.avgCost)}" + (if (!h.canSell()) " · 当日买入不可卖" else "") else "空仓",
                    color = FxChart.textDim, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(4.dp), textAlign = TextAlign.Center,
                )
                // Buy and sell touch fx only when the HistorySession accepts the trade, so a
                // refused trade leaves both sessions unchanged. Hold always steps both.
                val buy = HistoryTradeAction({ if (h.buy()) fx.buy(1.0) }, fx, refresh, showExit, settled, holding, canSell)
                val sell = HistoryTradeAction({ if (h.sell()) fx.sell() }, fx, refresh, showExit, settled, holding, canSell)
                val hold = HistoryTradeAction({ h.hold(); fx.pass() }, fx, refresh, showExit, settled, holding, canSell)
                Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The buy key is enabled from h.canBuy(), but sell uses the canSell state
                    // copied from fx after the last step. Hold and end are always enabled.
                    HistoryKey("买入", FxChart.buyBtn, Modifier.weight(1f), h.canBuy()) { buy() }
                    HistoryKey("卖出", FxChart.sellBtn, Modifier.weight(1f), canSell.value) { sell() }
                    HistoryKey("持有", FxChart.holdBtn, Modifier.weight(1f)) { hold() }
                    HistoryKey("结束", FxChart.cardHi, Modifier.weight(1f)) { showExit.value = true }
                }
            }
        }
    }
    // The dialog needs fx and an unsettled session, so it disappears once settled even if showExit
    // is still true; HistoryExitButton gets showExit and settled to end the run.
    if (showExit.value && fx != null && !settled.value) AlertDialog(
        onDismissRequest = { showExit.value = false },
        title = { Text("结束历史训练？") },
        text = { Text("按当前结果结束并记录本次训练（不影响雪花币）。") },
        confirmButton = { HistoryExitButton(fx, showExit, settled) },
        dismissButton = { TextButton(onClick = { showExit.value = false }) { Text("继续训练") } },
    )
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.HistoryStat(label: String, value: String) {
    // Every stat has weight 1, so the five stats share the row width equally, with the value above
    // the label.
    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = FxChart.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(label, color = FxChart.textFaint, fontSize = 10.sp)
    }
}

@Composable
private fun HistoryKey(text: String, color: androidx.compose.ui.graphics.Color, modifier: Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled key is drawn at 35% alpha of its color and ignores clicks.
    Box(
        modifier.height(44.dp).clip(RoundedCornerShape(10.dp))
            .background(if (enabled) color else color.copy(alpha = 0.35f)).clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = FxChart.text, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
}

/** 历史训练结果。 */
@Composable
private fun HistoryResult(ret: Double, delta: Double, opens: Int, drawdown: Double, start: String, end: String, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text("历史训练结束", color = FxChart.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("$start ~ $end", color = FxChart.textDim, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        // A return of zero or more is drawn in the up color, a negative one in the down color.
        Text(FxFormat.pct(ret), color = if (ret >= 0) FxChart.up else FxChart.down, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("模拟盈亏 ${FxFormat.signed(delta, 2)} · 开仓 $opens 次 · 最大回撤 ${FxFormat.pctPlain(drawdown)}", color = FxChart.textDim, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        Text("历史训练不计入账户与排名", color = FxChart.textFaint, fontSize = 12.sp)
        Spacer(Modifier.height(18.dp))
        HistoryKey("返回", FxChart.frost, Modifier.fillMaxWidth()) { onBack() }
    }
}

/** 结算用的模式：分钟 K 逐根，非 T+0。 */
private val HISTORY_MODE = FxMode(id = "history", name = "历史训练", sub = "分时回放", desc = "", bars = 640)

/** 一步交易之后：刷新持仓状态；走到最后一根时结束并结算。 */
internal fun historyTradeStep(
    action: () -> Unit,
    session: FxSession,
    refresh: MutableState<Boolean>,
    showExit: MutableState<Boolean>,
    settled: MutableState<Boolean>,
    holding: MutableState<Boolean>,
    canSell: MutableState<Boolean>,
) {
    // The action runs first, so the copied holding and canSell values reflect the session after
    // the step.
    action()
    holding.value = session.hasPosition()
    canSell.value = session.canSell()
    refresh.value = !refresh.value
    // The settled check keeps a finished session from settling twice when steps keep arriving.
    if (session.finished && !settled.value) exitHistoryTrain(session, showExit, settled)
}
