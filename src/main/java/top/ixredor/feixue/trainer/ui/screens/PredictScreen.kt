/*
 * Drives the prediction tab: a quiz that shows 60 daily bars of a random locally stored stock and
 * hides the next 10, plus a pattern screener over the same local store. PredictScreen holds every
 * piece of screen state in remembered Compose state and passes those holders down, so the list
 * builders and actions read and write shared objects rather than return values. predictPaneNewCase
 * draws a case on IO and resets the reveal and verdict flags before publishing it. Until a case
 * exists the screen shows only a loading or empty placeholder. On the screener page, a
 * LaunchedEffect keyed on the chosen pattern rescans the store, and tapping a hit loads its recent
 * bars for an inline chart.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.KLine
import top.ixredor.feixue.trainer.data.StockRepository
import top.ixredor.feixue.trainer.ui.charts.CandleChart
import top.ixredor.feixue.trainer.ui.components.FxCard
import top.ixredor.feixue.trainer.ui.components.FxEmpty
import top.ixredor.feixue.trainer.ui.components.FxPrimaryButton
import top.ixredor.feixue.trainer.ui.components.FxSegmented
import top.ixredor.feixue.trainer.ui.components.fxPageBg
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

/** 预测题的可见段与隐藏段根数。 */
private const val SHOWN_BARS = 60
/**
 * Together the two counts set the 70-bar minimum a stock needs to supply a case, used by both the
 * stock filter and the empty-state message.
 */
private const val FUTURE_BARS = 10

/** 形态选股里展开的一只：代码、名称与近 60 根日 K。 */
internal data class StockSearchResult(val code: String, val name: String, val bars: List<KLine>)

/**
 * 预测页（Tab 2）：
 * - 涨跌预测：从本地 K 线库抽一段，隐藏其后 10 根；选看涨/看跌与 3/5/10 日，提交并揭晓，记入预测记录；
 * - 形态选股：按所选形态扫描本地行情（[scanPatternHits]）。
 */
@Composable
fun PredictScreen() {
    val ctx = LocalContext.current
    /**
     * Created once per composition of this screen and passed to the case loader, the reveal card
     * and the screener scans.
     */
    val repository = remember { StockRepository(ctx) }
    val scope = rememberCoroutineScope()
    val caseState = remember { mutableStateOf<PredictCase?>(null) }
    /**
     * Starts true so the first frame shows the loading text rather than the empty state before the
     * first case arrives.
     */
    val loading = remember { mutableStateOf(true) }
    val revealed = remember { mutableStateOf(false) }
    val verdict = remember { mutableStateOf<String?>(null) }
    /**
     * dir starts at 0 and days at 5; both go to the answer item, and days also goes to the reveal
     * card.
     */
    val dir = remember { mutableIntStateOf(0) }
    val days = remember { mutableIntStateOf(5) }
    val selected = remember { mutableStateOf<StockSearchResult?>(null) }
    /**
     * page 0 is the quiz and 1 the screener, matching the tab order in buildPredictList; type
     * indexes the four pattern names listed there.
     */
    val page = remember { mutableIntStateOf(0) }
    val type = remember { mutableIntStateOf(0) }
    /**
     * expanded holds the code of the opened hit or null; selected holds the bars loaded for a hit
     * and can lag behind expanded until that load finishes.
     */
    val expanded = remember { mutableStateOf<String?>(null) }
    val hits = remember { mutableStateOf<List<PatternHit>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    /**
     * Keyed on Unit, so the first case is drawn once when the screen enters composition, not on
     * every recomposition.
     */
    LaunchedEffect(Unit) { PredictPaneNewCaseAction(loading, revealed, verdict, repository, caseState)() }

    val case = caseState.value
    /**
     * Without a case the screen returns early, so neither the quiz nor the screener tab is
     * reachable until a case loads.
     */
    if (case == null) {
        Column(Modifier.fillMaxSize().fxPageBg().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (loading.value) {
                Text("正在出题…", color = FxColors.textFaint, fontSize = 13.sp)
            } else {
                FxEmpty("📉", "本地行情不足", "预测题需要一只股票至少 ${SHOWN_BARS + FUTURE_BARS} 根日 K，请先在「我的 · 行情数据管理」采集")
                // Retry runs the same loader in the screen's scope; if no stock has 70 bars yet,
                // the screen lands here again.
                FxPrimaryButton("再来一题", onClick = { scope.launch { predictPaneNextCase(loading, revealed, verdict, repository, caseState) } })
            }
        }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize().fxPageBg(),
        contentPadding = PaddingValues(16.dp),
    ) {
        PredictListContent(case, selected, page, type, expanded, scope, repository, hits, error)(this)
        // Quiz items are added only on page 0; before the reveal the answer form fills this slot,
        // and after it the result card takes its place.
        if (page.intValue == 0) {
            if (!revealed.value) item { with(PredictPaneItemContent(case, dir, days, revealed, verdict)) { Content() } }
            else item { PredictPaneCardItem(case, scope, repository, verdict, days, loading, revealed, caseState) }
        }
    }
}

/** 列表头（两页切换）+ 预测题 K 线，或形态选股的类型、扫描结果与展开的 K 线。 */
internal fun buildPredictList(
    listScope: LazyListScope,
    predictCase: PredictCase,
    selectedState: MutableState<StockSearchResult?>,
    pageState: MutableIntState,
    typeState: MutableIntState,
    expandedState: MutableState<String?>,
    scope: CoroutineScope,
    repository: StockRepository,
    hitsState: MutableState<List<PatternHit>>,
    errorState: MutableState<String?>,
) = with(listScope) {
    item {
        Text("🔮 涨跌预测", color = FxColors.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        FxSegmented(tabs = listOf("涨跌预测", "形态选股"), selected = pageState.intValue, onTabSelected = { pageState.intValue = it })
    }
    if (pageState.intValue == 0) {
        item {
            Spacer(Modifier.height(12.dp))
            FxCard(padding = 14) {
                Text("${predictCase.name} · ${predictCase.code}", color = FxColors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Cases built by predictPaneNewCase carry 60 shown bars, so last() has an element
                // here.
                Text("截至 ${predictCase.shown.last().date}，其后 ${predictCase.future.size} 个交易日已隐藏", color = FxColors.textFaint, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                PredictChart(predictCase.shown)
            }
        }
        // Leaves the builder so the screener items below are not added on the quiz page.
        return@with
    }
    item {
        Spacer(Modifier.height(12.dp))
        val types = listOf("当日强势", "阶段新高", "放量突破", "缩量回踩")
        FxSegmented(tabs = types, selected = typeState.intValue, onTabSelected = { typeState.intValue = it })
        // Rescans the local store whenever the page opens or the pattern type changes.
        LaunchedEffect(typeState.intValue) {
            errorState.value = null; expandedState.value = null
            // When the type changes mid-scan, LaunchedEffect cancels this coroutine, so the older
            // scan's result is not written over the newer one.
            val found = withContext(Dispatchers.IO) { scanPatternHits(repository, typeState) }
            hitsState.value = found
            // types[typeState.intValue] needs the index to stay within 0..3, the four tabs listed
            // above.
            if (found.isEmpty()) errorState.value = "本地行情中暂无「${types[typeState.intValue]}」的标的（每只需至少 70 根日 K）"
        }
    }
    errorState.value?.let { item { Spacer(Modifier.height(12.dp)); Text(it, color = FxColors.textFaint, fontSize = 12.sp) } }
    // Keys are stock codes, so a code may appear at most once in hitsState because LazyColumn
    // rejects duplicate keys.
    items(hitsState.value, key = { it.code }) { h ->
        Spacer(Modifier.height(8.dp))
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(FxLayout.cardCorner)).background(FxColors.card)
                .clickable {
                    // Tapping the open row collapses it; tapping another row moves expansion there
                    // at once and starts loading its bars.
                    if (expandedState.value == h.code) expandedState.value = null
                    else {
                        expandedState.value = h.code
                        scope.launch {
                            // Keeps the last 60 bars, the same window the quiz shows; a stock with
                            // fewer bars yields a shorter list.
                            val bars = withContext(Dispatchers.IO) { repository.klines(h.code).takeLast(SHOWN_BARS) }
                            selectedState.value = StockSearchResult(h.code, h.name, bars)
                        }
                    }
                }
                .padding(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${h.name} · ${h.code}", color = FxColors.text, fontSize = 13.sp)
                    Text("${h.pattern} · ${h.extra}", color = FxColors.textFaint, fontSize = 11.sp)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(FxFormat.dec(h.price), color = FxColors.text, fontSize = 13.sp)
                    // A zero change counts as up and takes the up colour.
                    Text(FxFormat.pct(h.changePct), color = if (h.changePct >= 0) FxColors.up else FxColors.down, fontSize = 12.sp)
                }
            }
            val sel = selectedState.value
            // Both checks are needed because expandedState changes at once on tap while
            // selectedState changes only after the load. Together they stop the previous stock's
            // bars from being drawn under the newly opened row.
            if (expandedState.value == h.code && sel?.code == h.code) { Spacer(Modifier.height(8.dp)); PredictChart(sel.bars) }
        }
    }
}

@Composable
private fun PredictChart(bars: List<KLine>) {
    // Chart preferences and the red-for-up choice are read from AppStore at each composition; dark
    // mode is the inverse of FxColors.light.
    CandleChart(
        bars, Modifier.fillMaxWidth().height(220.dp),
        prefs = AppStore.chartPrefs, redUp = AppStore.user.upIsRed, dark = !FxColors.light,
    )
}

/** 抽一道新题：随机一只本地股票，随机分隔点，前 60 根可见、后 10 根隐藏；行情不足时题为 null。 */
internal suspend fun predictPaneNewCase(
    loading: MutableState<Boolean>,
    revealed: MutableState<Boolean>,
    verdict: MutableState<String?>,
    repo: StockRepository,
    case: MutableState<PredictCase?>,
) {
    loading.value = true
    val next = withContext(Dispatchers.IO) {
        // Stocks are filtered on their recorded count before any bars load, and randomOrNull gives
        // null when none qualifies.
        val stock = repo.cachedStocks().filter { it.count >= SHOWN_BARS + FUTURE_BARS }.randomOrNull()
        val ks = stock?.let { repo.klines(it.code) }.orEmpty()
        // The loaded size is checked again because the bars actually returned may be fewer than
        // the recorded count.
        if (stock == null || ks.size < SHOWN_BARS + FUTURE_BARS) null else {
            // split is the index of the first hidden bar, drawn inclusively from 60 to size minus
            // 10. With 100 bars split falls in 60..90; at 90 the shown window is 30..89 and the
            // hidden one is 90..99, ending on the last bar.
            val split = (SHOWN_BARS..ks.size - FUTURE_BARS).random()
            // Both windows are back-to-back subList views over ks, and split itself is also passed
            // to PredictCase.
            PredictCase(stock.name, stock.code, ks.subList(split - SHOWN_BARS, split), ks.subList(split, split + FUTURE_BARS), split)
        }
    }
    // Cleared just before publishing, so a new case never appears already revealed or carrying the
    // previous verdict.
    revealed.value = false; verdict.value = null
    case.value = next
    // Cleared last: with a null case this turns the placeholder from the loading text into the
    // empty-state prompt.
    loading.value = false
}

/** 「再来一题」：同 [PredictPaneNewCaseAction]。 */
internal suspend fun predictPaneNextCase(
    loading: MutableState<Boolean>,
    revealed: MutableState<Boolean>,
    verdict: MutableState<String?>,
    repository: StockRepository,
    caseState: MutableState<PredictCase?>,
) = PredictPaneNewCaseAction(loading, revealed, verdict, repository, caseState)()

/** 结果卡里的一格：标签 + 数值。 */
@Composable
internal fun Cell(label: String, value: String, color: Color = FxColors.text) {
    // The label sits above the value in a centred column, and only the value takes the caller's
    // colour.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = FxColors.textFaint, fontSize = 11.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
