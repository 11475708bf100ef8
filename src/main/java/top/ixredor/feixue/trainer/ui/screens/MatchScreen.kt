/*
 * Hosts a match that steps a hidden stock's daily bars. The session is either random from local
 * market data or a designated stock and date range. MatchScreen builds a session through open and
 * shows MatchBoard and the action keys. Each key is an action object that calls matchBuy,
 * matchSell, matchPass or matchFinish. Each of these changes the FxSession and then calls
 * afterAction. afterAction handles haptics and notices, bumps tick and settles once through
 * AppStore.applyResult. Settlement fills result and settle, which show MatchResult; the next round
 * goes through matchNextRound and open. The pool Ref is shared across rounds, and ensurePool
 * rebuilds it only when it is empty.
 */
package top.ixredor.feixue.trainer.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.ixredor.feixue.trainer.core.FxBoards
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.core.FxResult
import top.ixredor.feixue.trainer.core.FxSession
import top.ixredor.feixue.trainer.core.FxSessionFactory
import top.ixredor.feixue.trainer.core.Series
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.BUST_RESET_COIN
import top.ixredor.feixue.trainer.data.KlineAgg
import top.ixredor.feixue.trainer.data.StockRepository
import top.ixredor.feixue.trainer.data.TencentApi
import top.ixredor.feixue.trainer.ui.charts.CandleChart
import top.ixredor.feixue.trainer.ui.theme.FxChart

/**
 * 对局页：隐藏标的的日 K 逐根推进，买入（按分仓比例）/ 卖出（T+1）/ 观望，结束后结算并揭晓标的。
 * [lossPreset]/[lossStart]/[lossEnd] 同时给出时为指定训练：回放该标的该区间，不影响账户。
 */
@Composable
fun MatchScreen(
    mode: FxMode,
    preset: Int,
    options: FxMode.Options,
    lossPreset: String?,
    lossStart: String?,
    lossEnd: String?,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val ctx = LocalContext.current
    // The repository is remembered, so recompositions reuse a single instance built from the
    // current context.
    val repo = remember { StockRepository(ctx) }
    val feedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Designated play needs all three loss arguments; if any one is null, the match draws from the
    // market instead.
    val designated = lossPreset != null && lossStart != null && lossEnd != null

    val session = remember { mutableStateOf<FxSession?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val notice = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<FxResult?>(null) }
    val settle = remember { mutableStateOf<AppStore.SettleFx?>(null) }
    val selected = remember { mutableStateOf<Int?>(null) }
    val showExit = remember { mutableStateOf(false) }
    val period = remember { mutableStateOf(0) }          // 0 日K / 1 周K / 2 月K
    // tick has no meaning of its own; afterAction bumps it and the board branch reads it to force
    // recomposition.
    val tick = remember { mutableIntStateOf(0) }
    // resetKey is passed to CandleChart and is bumped only by matchBuy.
    val resetKey = remember { mutableIntStateOf(0) }
    // round starts at 1 and is raised by next before the new session loads.
    val round = remember { mutableIntStateOf(1) }
    // The stock pool, kept between rounds of one sitting.
    val pool = remember { Ref.ObjectRef<List<Series>>().apply { element = emptyList() } }

    // Builds the next session: the designated stock and range, or a random stock of the whole local market.
    suspend fun open(poolOf: suspend () -> List<Series>) {
        // loading is set first, and the loading branch is checked before the session, so the old
        // session stays hidden until the new one is assigned.
        loading.value = true
        // Only designated play replaces pool.element and uses its first series; lossStart and
        // lossEnd are non-null here because designated requires them.
        val s = if (designated) {
            pool.element = poolOf()
            pool.element.firstOrNull()?.let {
                FxSessionFactory.createDesignated(mode, options, it, lossStart!!, lossEnd!!, BUST_RESET_COIN)
            }
        } else {
            // Market play ignores poolOf and the pool. The stake is snowCoin times coinRatio, so
            // 20000 coins at a ratio of 0.5 give 10000.
            createSessionFromMarket(repo, mode, options, preset, AppStore.user.snowCoin * options.coinRatio)
        }
        session.value = s
        // Conditions are tried in order. For a null market session, the last check before the
        // fallback builds a fresh pool on the IO dispatcher, to tell an empty family (familyHint)
        // from data too short to open.
        loadError.value = when {
            s != null -> null
            designated && pool.element.isEmpty() -> "本地暂无该标的行情，请先在「我的 · 行情数据」下载"
            designated -> "所选区间不足 5 根 K 线，无法开局"
            withContext(Dispatchers.IO) { buildPoolForEmptyCheck(repo, "", options, mode).isEmpty() } -> FxBoards.familyHint(mode.family)
            else -> "本地行情长度不足以开局，请下载更多历史行情"
        }
        loading.value = false
    }

    // The busted check applies only outside designated play; a busted account gets the message and
    // no session is loaded.
    LaunchedEffect(Unit) {
        // The rank level says a busted account pauses training; designated training does not touch the account.
        if (!designated && AppStore.user.busted) {
            loadError.value = "雪花币已低于 5,000，处于破产状态，训练暂停。可使用雪花重置卡恢复为 1 万。"
            loading.value = false
        } else {
            open { ensureOpeningPool(repo, pool, lossPreset ?: "", options, mode) }
        }
    }

    // 横屏：进入时横屏并隐藏状态栏，离开时恢复竖屏与状态栏
    val activity = ctx as? Activity
    // Keyed on options.landscape, so a change disposes the old effect and runs again. When
    // landscape is on, the orientation is set and HostOrientationRestore is the disposable;
    // otherwise disposal does nothing.
    DisposableEffect(options.landscape) {
        if (options.landscape) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        if (options.landscape) HostOrientationRestore(activity) else onDispose { }
    }
    DisposableEffect(options.landscape) {
        // If the context is not an Activity, activity is null and both window changes are skipped.
        if (options.landscape) activity?.window?.let { w ->
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            WindowCompat.getInsetsController(w, w.decorView).hide(WindowInsetsCompat.Type.statusBars())
        }
        if (options.landscape) StatusBarRestore(activity) else onDispose { }
    }

    // s is read once per composition; back, next and every action object capture this value.
    val s = session.value
    // An unfinished match ends through settlement; otherwise Back leaves.
    val back = { if (s != null && !s.finished) { showExit.value = true } else { onBack() } }
    BackHandler { back() }

    // The next round: a new stock (or the same designated range again).
    val next = {
        round.intValue++
        scope.launch { open { ensureNextRoundPool(repo, pool, lossPreset ?: "", options, mode) } }
        Unit
    }
    // r keys the auto-advance effect below.
    val r = result.value
    // A change of r cancels a running effect. If the user taps next during the delay, result is
    // cleared and the pending auto-advance is cancelled rather than run twice.
    LaunchedEffect(r) {
        // 自动进入下一局（随机标的）
        if (r != null && s != null && options.autoNext && !designated) {
            delay(AUTO_NEXT_MS)
            // Auto-advance takes the same path as the result card's next button, including
            // matchNextRound's guard.
            MatchNextRoundAction(next, s, notice, result, settle, selected, showExit).invoke()
        }
    }

    // MatchResult is drawn after the column inside the Box, so it overlays the board.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(FxChart.bg)) {
            // 顶栏
            Row(
                Modifier.fillMaxWidth().background(FxChart.headerBrush).padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("‹ 返回", color = FxChart.textDim, fontSize = 14.sp, modifier = Modifier.clickable { back() })
                Spacer(Modifier.weight(1f))
                // Designated play shows revealName from the start; market play shows displayName
                // until the round ends.
                val title = when {
                    s == null -> mode.name
                    designated -> "指定训练 · " + s.revealName()
                    else -> mode.name + " · " + s.displayName()
                }
                Text(title, color = FxChart.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // Designated play shows no round counter.
                Text(if (designated) "" else "第 ${round.intValue} 局", color = FxChart.textFaint, fontSize = 12.sp)
            }
            when {
                loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("正在从本地行情出题…", color = FxChart.textDim, fontSize = 14.sp)
                }
                // Reached only after loading ends with no session; loadError holds the reason
                // chosen in open.
                s == null -> Column(
                    Modifier.fillMaxSize().padding(28.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(loadError.value ?: "", color = FxChart.textDim, fontSize = 14.sp, lineHeight = 21.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(18.dp))
                    Row { ActionKey("返回", FxChart.frost) { onBack() } }
                }
                else -> {
                    tick.intValue   // session fields are plain; reading the tick recomposes after each action
                    MatchBoard(s, options, period, selected, resetKey, notice.value)
                    // Action objects are rebuilt on every recomposition with the current s. buy
                    // and same differ only in sameKey.
                    val buy = MatchBuyAction(options, feedback, false, s, scope, notice, result, tick, settle, selected, designated, mode, showExit, period, resetKey)
                    val same = MatchBuyAction(options, feedback, true, s, scope, notice, result, tick, settle, selected, designated, mode, showExit, period, resetKey)
                    val sell = MatchSellAction(options, feedback, s, scope, notice, result, tick, settle, selected, designated, mode, showExit, period)
                    val pass = MatchPassAction(options, feedback, s, scope, notice, result, tick, settle, selected, designated, mode, showExit, period)
                    val finish = MatchFinishAction(options, feedback, s, scope, notice, result, tick, settle, selected, designated, mode, showExit, period)
                    Row(
                        Modifier.fillMaxWidth().alpha(AppStore.user.btnAlpha.toFloat().coerceIn(0.3f, 1f)).padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // In same-key mode one key sells when holding and buys otherwise, without
                        // the canBuy/canSell gating that the separate keys use.
                        if (options.sameKey) {
                            ActionKey(if (s.hasPosition()) "卖出" else "买入 ${options.splitLevelPct}", if (s.hasPosition()) FxChart.sellBtn else FxChart.buyBtn) { same() }
                        } else {
                            ActionKey("买入 ${options.splitLevelPct}", FxChart.buyBtn, s.canBuy()) { buy() }
                            ActionKey("卖出", FxChart.sellBtn, s.canSell()) { sell() }
                        }
                        ActionKey(if (s.hasPosition()) "持有" else "观望", FxChart.holdBtn) { pass() }
                        ActionKey("结束", FxChart.cardHi) { showExit.value = true }
                    }
                    // The dialog shows only while there is no result; afterAction also clears
                    // showExit on settlement.
                    if (showExit.value && r == null) AlertDialog(
                        onDismissRequest = { showExit.value = false },
                        title = { Text("结束本局？") },
                        text = { Text(if (designated) "按当前结果结束指定训练。" else "按当前结果结算本局，剩余 ${s.remain} 根 K 线不再回放。") },
                        confirmButton = { TextButton(onClick = { finish() }) { Text("结束并结算") } },
                        dismissButton = { TextButton(onClick = { showExit.value = false }) { Text("继续训练") } },
                    )
                }
            }
        }
        // The result overlay needs both a result and the session captured in s.
        if (r != null && s != null) MatchResult(
            r, settle.value, designated, options.autoNext && !designated,
            onNext = { MatchNextRoundAction(next, s, notice, result, settle, selected, showExit).invoke() },
            onDone = onDone,
        )
    }
}

/** 行情区：资金面板、周期切换、K 线图与提示。 */
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.MatchBoard(
    s: FxSession,
    options: FxMode.Options,
    period: MutableState<Int>,
    selected: MutableState<Int?>,
    resetKey: MutableIntState,
    notice: String?,
) {
    // The panel figures come from s.panel as of this composition.
    val p = s.panel
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Stat("资金", FxFormat.num(p.coin))
        Stat("收益", FxFormat.pct(p.sessionReturn), if (p.sessionReturn >= 0) FxChart.up else FxChart.down)
        Stat("仓位", FxFormat.pctPlain(p.positionPct, 0))
        Stat("回撤", FxFormat.pctPlain(p.maxDrawdown))
        Stat("剩余", "${s.remain} 根")
    }
    Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Choosing a period clears the selection, since the selected index points into the
        // previous period's bar list.
        listOf("日K", "周K", "月K").forEachIndexed { i, label ->
            val on = period.value == i
            Text(
                label, color = if (on) FxChart.onFrost else FxChart.textDim, fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(if (on) FxChart.frost else FxChart.card)
                    .clickable { period.value = i; selected.value = null }.padding(horizontal = 10.dp, vertical = 3.dp),
            )
        }
        if (s.hasPosition()) Text(
            "成本 ${FxFormat.dec(s.avgCost)}" + if (!s.canSell()) " · 当日买入不可卖" else "",
            color = FxChart.textFaint, fontSize = 11.sp, modifier = Modifier.padding(start = 6.dp, top = 3.dp),
        )
    }
    // The visible daily bars are aggregated to weekly or monthly for periods 1 and 2; any other
    // value uses the daily bars.
    val daily = s.visible()
    val bars = when (period.value) { 1 -> KlineAgg.weekly(daily); 2 -> KlineAgg.monthly(daily); else -> daily }
    val prefs = AppStore.chartPrefs
    // An index past the end of bars gives null, and the info line stays empty.
    val sel = selected.value?.let { bars.getOrNull(it) }
    Text(
        sel?.let { "${it.date}  开 ${FxFormat.dec(it.open)}  高 ${FxFormat.dec(it.high)}  低 ${FxFormat.dec(it.low)}  收 ${FxFormat.dec(it.close)}" } ?: "",
        color = FxChart.textDim, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
    )
    // One moving-average line is computed per active MA period over the shown bars; the cost line
    // appears only while holding.
    CandleChart(
        bars = bars,
        modifier = Modifier.fillMaxWidth().weight(1f),
        prefs = prefs,
        redUp = AppStore.user.upIsRed,
        maLines = prefs.activeMaPeriods.map { it to KlineAgg.ma(bars, it) },
        costLine = if (s.hasPosition()) s.avgCost else null,
        selected = selected.value,
        onSelect = { selected.value = it },
        resetKey = resetKey.intValue,
    )
    Text(notice ?: "", color = FxChart.gold, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), textAlign = TextAlign.Center)
}

@Composable
private fun RowScope.Stat(label: String, value: String, color: Color = FxChart.text) {
    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(label, color = FxChart.textFaint, fontSize = 10.sp)
    }
}

@Composable
private fun RowScope.ActionKey(text: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
    // Disabled keys are drawn at 35% alpha and ignore clicks; weight 1 splits the row evenly.
    Box(
        Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(10.dp))
            .background(if (enabled) color else color.copy(alpha = 0.35f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
}

/** 结算页：揭晓标的与成绩。 */
@Composable
private fun MatchResult(r: FxResult, settle: AppStore.SettleFx?, designated: Boolean, autoNext: Boolean, onNext: () -> Unit, onDone: () -> Unit) {
    // The scrim fills the screen behind the card, and the card scrolls when its content is taller
    // than the screen.
    Box(Modifier.fillMaxSize().background(FxChart.scrim), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(24.dp).clip(RoundedCornerShape(16.dp)).background(FxChart.card)
                .verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(if (designated) "指定训练结束" else "本局结算", color = FxChart.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text("${r.name}（${FxFormat.plainCode(r.code)}）", color = FxChart.gold, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("${r.startDate} ~ ${r.endDate}", color = FxChart.textDim, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            val up = r.returnPct >= 0
            Text(FxFormat.pct(r.returnPct), color = if (up) FxChart.up else FxChart.down, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text(
                (if (designated) "模拟盈亏 " else "雪花币 ") + FxFormat.signed(r.coinDelta, 2),
                color = FxChart.textDim, fontSize = 13.sp,
            )
            Spacer(Modifier.height(12.dp))
            Row { ResultCell("区间涨跌", FxFormat.pct(r.rangePct)); ResultCell("开仓次数", "${r.openCount}"); ResultCell("开仓胜率", FxFormat.pctPlain(r.openWinRate, 0)) }
            Row { ResultCell("最大回撤", FxFormat.pctPlain(r.maxDrawdown)); ResultCell("持仓占比", FxFormat.pctPlain(r.holdRate, 0)); ResultCell("盈亏比", FxFormat.dec(r.profitFactor)) }
            // Only an Ok settle gives flags. The checks run in order: designated, autoReset,
            // busted, rich. Any other settle, null included, shows the default line.
            val ok = settle as? AppStore.SettleFx.Ok
            val note = when {
                designated -> "指定训练不计入账户与排名"
                ok?.autoReset == true -> "雪花币跌破 5,000，会员已自动重置为 1 万"
                ok?.busted == true -> "雪花币已低于 5,000，处于破产状态"
                ok?.rich == true -> "恭喜暴富！雪花币突破 1 亿"
                else -> "已计入账户、段位与排行"
            }
            Spacer(Modifier.height(10.dp))
            Text(note, color = FxChart.textFaint, fontSize = 12.sp, textAlign = TextAlign.Center)
            // The countdown text divides AUTO_NEXT_MS by 1000: 3000 becomes 3 seconds.
            if (autoNext) Text("${AUTO_NEXT_MS / 1000} 秒后自动进入下一局", color = FxChart.textFaint, fontSize = 11.sp)
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ActionKey(if (designated) "再练一次" else "下一局", FxChart.frost) { onNext() }
                ActionKey("完成", FxChart.cardHi) { onDone() }
            }
        }
    }
}

@Composable
private fun RowScope.ResultCell(label: String, value: String) {
    Column(Modifier.weight(1f).padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = FxChart.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(label, color = FxChart.textFaint, fontSize = 10.sp)
    }
}

/**
 * Shared by the auto-advance delay and the countdown text, so changing it keeps the two in step.
 */
private const val AUTO_NEXT_MS = 3000L

/* ── 对局动作（MatchBuyAction/MatchSellAction/MatchPassAction/MatchFinishAction/MatchNextRoundAction 调用） ── */

@Suppress("UNCHECKED_CAST")
private fun <T> MutableState<*>.put(v: T) { (this as MutableState<T>).value = v }

/**
 * 周/月 K 下不按日跳时，一步推进到本周期末；已在周期末时推进到下一周期末，
 * 开启「开盘停顿」则先停在下一周期的首日。
 */
private fun stepFor(session: FxSession, options: FxMode.Options, period: Int): Int {
    // The daily view, or weekMonthDaily, always steps a single bar.
    if (period == 0 || options.weekMonthDaily) return 1
    // ahead runs from the current index through lastIndex, inclusive.
    val ahead = session.klines.subList(session.index, session.lastIndex + 1)
    val starts = (if (period == 1) KlineAgg.weekly(ahead) else KlineAgg.monthly(ahead)).map { it.date }
    // toEnd is the position in ahead of the daily bar dated like the second aggregated bar, minus
    // 1; with no match it is ahead.size - 1. If seven bars lie ahead and the match is ahead[3],
    // toEnd is 2.
    val toEnd = ahead.indexOfFirst { it.date == starts.getOrNull(1) }.let { if (it < 0) ahead.size else it } - 1
    // A toEnd of 0 or -1 (no bars ahead) falls through to the next-period rules.
    if (toEnd > 0) return toEnd
    if (options.pauseAtOpen) return 1
    // Same lookup with the third aggregated bar; a match at ahead[5] gives 4. The result is at
    // least 1, so an empty ahead still steps one bar.
    return (ahead.indexOfFirst { it.date == starts.getOrNull(2) }.let { if (it < 0) ahead.size else it } - 1).coerceAtLeast(1)
}

/** 每个动作之后：震动、提示、刷新；到最后一根或主动结束时结算并揭晓。 */
private fun afterAction(
    options: FxMode.Options, feedback: HapticFeedback, session: FxSession, scope: CoroutineScope,
    notice: MutableState<*>, result: MutableState<*>, tick: MutableIntState, settle: MutableState<*>,
    selected: MutableState<*>, designated: Boolean, mode: FxMode, showExit: MutableState<*>,
) {
    // Haptics fire only when vibrate is on.
    if (options.vibrate) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    // The notice moves from the session into state and is cleared on the session, so it is shown
    // once.
    session.notice?.let { msg ->
        notice.put(msg)
        session.clearNotice()
        // After 1800 ms the notice clears only if it is still the same message, so a newer notice
        // is not wiped early.
        scope.launch { delay(1800); if (notice.value == msg) notice.put<String?>(null) }
    }
    // Each action clears the chart selection, because the bar list has changed.
    selected.put<Int?>(null)
    val res = session.result
    // The result.value == null guard makes applyResult run once per round. Designated play passes
    // affectAccount = false.
    if (session.finished && res != null && result.value == null) {
        showExit.put(false)
        settle.put(AppStore.applyResult(res, if (designated) "指定训练" else mode.name, mode.id, affectAccount = !designated))
        result.put(res)
    }
    // tick is bumped last, so the recomposition sees every state written above.
    tick.intValue++
}

/** 买入（[sameKey] 为买卖同键：持仓时卖出）；成交后图表回到最新一根。 */
internal fun matchBuy(
    options: FxMode.Options, feedback: HapticFeedback, sameKey: Boolean, session: FxSession, scope: CoroutineScope,
    notice: MutableState<*>, result: MutableState<*>, tick: MutableIntState, settle: MutableState<*>,
    selected: MutableState<*>, designated: Boolean, mode: FxMode, showExit: MutableState<*>, period: MutableState<*>,
    resetKey: MutableIntState,
): Any? {
    // stepBars is set before the trade so the step follows the period on screen; period holds an
    // Int in MatchScreen.
    session.stepBars = stepFor(session, options, period.value as Int)
    if (sameKey && session.hasPosition()) session.sell() else session.buy()
    // resetKey is bumped after every buy-key press, including a same-key sell.
    resetKey.intValue++
    afterAction(options, feedback, session, scope, notice, result, tick, settle, selected, designated, mode, showExit)
    return Unit
}

/** 卖出（全仓，T+1）。 */
internal fun matchSell(
    options: FxMode.Options, feedback: HapticFeedback, session: FxSession, scope: CoroutineScope,
    notice: MutableState<*>, result: MutableState<*>, tick: MutableIntState, settle: MutableState<*>,
    selected: MutableState<*>, designated: Boolean, mode: FxMode, showExit: MutableState<*>, period: MutableState<*>,
): Any? {
    // As in matchBuy, the step size is set before the sell.
    session.stepBars = stepFor(session, options, period.value as Int)
    session.sell()
    afterAction(options, feedback, session, scope, notice, result, tick, settle, selected, designated, mode, showExit)
    return Unit
}

/** 观望 / 持有：推进到下一根。 */
internal fun matchPass(
    options: FxMode.Options, feedback: HapticFeedback, session: FxSession, scope: CoroutineScope,
    notice: MutableState<*>, result: MutableState<*>, tick: MutableIntState, settle: MutableState<*>,
    selected: MutableState<*>, designated: Boolean, mode: FxMode, showExit: MutableState<*>, period: MutableState<*>,
): Any? {
    // As in matchBuy, the step size is set before passing.
    session.stepBars = stepFor(session, options, period.value as Int)
    session.pass()
    afterAction(options, feedback, session, scope, notice, result, tick, settle, selected, designated, mode, showExit)
    return Unit
}

/** 主动结束本局并结算。 */
internal fun matchFinish(
    options: FxMode.Options, feedback: HapticFeedback, session: FxSession, scope: CoroutineScope,
    notice: MutableState<*>, result: MutableState<*>, tick: MutableIntState, settle: MutableState<*>,
    selected: MutableState<*>, designated: Boolean, mode: FxMode, showExit: MutableState<*>, period: MutableState<*>,
): Any? {
    // No step size is set; finishNow ends the session and afterAction then settles if a result
    // exists.
    session.finishNow()
    afterAction(options, feedback, session, scope, notice, result, tick, settle, selected, designated, mode, showExit)
    return Unit
}

/** 结算之后进入下一局：清空本局的提示、结果与弹窗，再执行 [action]。 */
internal fun matchNextRound(
    action: () -> Any?, session: FxSession, notice: MutableState<*>, result: MutableState<*>,
    settle: MutableState<*>, selected: MutableState<*>, showExit: MutableState<*>,
): Any? {
    // Without a finished session and a shown result, nothing happens. A second tap after the clear
    // below sees a null result and starts no extra round.
    if (!session.finished || result.value == null) return Unit
    // The round's states are cleared before action runs, so the overlay and dialog are gone when
    // open starts loading.
    notice.put<String?>(null); result.put<FxResult?>(null); settle.put<AppStore.SettleFx?>(null)
    selected.put<Int?>(null); showExit.put(false)
    return action()
}

/* ── 股票池（本地 K 线库） ── */

/**
 * 股票池：给定 [presetCode] 时只含该标的；否则为本地全部行情中属于 [family] 的标的，
 * 按选项的板块与「去除 ST」筛选。
 */
internal fun buildPool(repository: StockRepository, presetCode: String, options: FxMode.Options, family: String): List<Series> {
    val cached = repository.cachedStocks()
    // A preset code gives a one-element list: the cached entry with the same full code, or a
    // placeholder built from that code when none exists.
    val picked = if (presetCode.isNotBlank()) {
        val full = TencentApi.fullCode(presetCode)
        listOf(cached.firstOrNull { it.code == full } ?: StockRepository.CachedStock(full, full, 0, "", ""))
    } else cached.filter {
        // Without a preset, a stock must match the family and the market board, and is dropped
        // when removeSt is on and FxBoards.isRisk flags its name.
        FxBoards.familyMatches(it.code, family) && FxBoards.matches(it.code, options.market) &&
            !(options.removeSt && FxBoards.isRisk(it.name))
    }
    // Series with no klines are dropped, so a preset without local data gives an empty pool and
    // MatchScreen shows its no-data message.
    return picked.map { Series(it.code, it.name, repository.klines(it.code)) }.filter { it.klines.isNotEmpty() }
}

/** 池为空时从本地库构建，否则沿用。 */
internal suspend fun ensurePool(repository: StockRepository, pool: List<Series>, presetCode: String, options: FxMode.Options, family: String): List<Series> =
    pool.ifEmpty { withContext(Dispatchers.IO) { buildPool(repository, presetCode, options, family) } }

/** 从本地全市场行情随机出题；池为空或没有可开局的区间时为 null。 */
internal suspend fun createFromWholeMarket(
    repository: StockRepository, mode: FxMode, options: FxMode.Options, barsOverride: Int, initialCoin: Double,
): FxSession? = withContext(Dispatchers.IO) {
    // The pool is built fresh from the repository on every call, on the IO dispatcher; the pool
    // Ref used by MatchScreen is not involved.
    FxSessionFactory.create(mode, options, barsOverride, buildMarketPool(repository, "", options, mode), initialCoin, options.timeRange)
}
