package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FxBoards
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.MockData
import top.ixredor.feixue.trainer.data.StockRepository
import top.ixredor.feixue.trainer.ui.components.FxEmpty
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

/**
 * This panel collects a market, a cached stock and a start and end date. It passes them to onStart
 * only after the checks in the start button pass, together with the inclusive bar count.
 */
@Composable
private fun DesignateTrainPanel(onStart: (code: String, start: String, end: String, bars: Int) -> Unit) {
    val ctx = LocalContext.current
    val repo = remember { StockRepository(ctx) }
    // 训练市场
    var mkt     by remember { mutableStateOf(MockData.markets.first()) }
    // 训练标的
    var tCode   by remember { mutableStateOf("") }
    var tName   by remember { mutableStateOf("") }
    // 训练区间
    var tStart  by remember { mutableStateOf("") }
    var tEnd    by remember { mutableStateOf("") }
    // 弹窗控制
    var showTarget by remember { mutableStateOf(false) }
    var showStart  by remember { mutableStateOf(false) }
    var showEnd    by remember { mutableStateOf(false) }
    var errMsg     by remember { mutableStateOf<String?>(null) }
    // 选择标的弹窗使用的状态
    var isTraining by remember { mutableStateOf(false) }
    var dialogMsg  by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // 本地已下载的标的
    val cachedStocks = remember { mutableStateListOf<StockRepository.CachedStock>() }
    // Loads the cached stock list once each time the panel enters composition. Until then the list
    // is empty and the panel shows the no-data hint.
    LaunchedEffect(Unit) {
        cachedStocks.addAll(repo.cachedStocks())
    }
    // Maps the market label to the family name FxBoards.familyMatches expects. Any label not
    // listed, including the first A-share market, falls back to "A股".
    val marketFamily = when (mkt) {
        "A股指数" -> "指数"; "国内期货" -> "期货"; "港股市场" -> "港股"; "美股市场" -> "美股"; else -> "A股"
    }
    // This is recomputed on every recomposition from cachedStocks, so it stays in step with both
    // the market and the loaded cache.
    val marketCodes = cachedStocks.filter { FxBoards.familyMatches(it.code, marketFamily) }

    // 市场切换时若已选标的不属于新市场，清空（防串市场）
    LaunchedEffect(mkt) {
        // This effect runs on the first composition and again whenever the market changes. It
        // drops a selected code that the new market's cached list doesn't hold, along with its
        // name and range, so a stock from another market can't carry over.
        if (tCode.isNotBlank() && marketCodes.none { it.code == tCode }) {
            tCode = ""; tName = ""; tStart = ""; tEnd = ""
        }
    }

    // 训练区间依赖本地缓存；标的变化后重新读取最新缓存日期列表。
    val dates = remember(tCode) {
        // This reruns only when tCode changes, so a new stock always brings its own date list. A
        // blank code gives an empty list, which also disables both date boxes.
        if (tCode.isBlank()) emptyList<String>() else repo.klines(tCode).map { it.date }
    }

    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        // 提示框
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(Color(0x33FFFFFF)).padding(12.dp)
        ) {
            Text(
                "指定训练要素已知，因此不使用雪花币计算成绩，不做特殊统计，并且不对排名产生影响。",
                color = Color.White, fontSize = 12.sp, lineHeight = 18.sp
            )
        }

        Spacer(Modifier.height(14.dp))

        // 训练市场
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(FxLayout.cardCornerLg)).background(FxColors.card),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth().padding(16.dp, 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("训练市场", color = FxColors.text, fontSize = 14.sp)
                Text(" *", color = FxColors.up, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                Text(mkt, color = FxColors.textDim, fontSize = 13.sp)
            }
            Row(Modifier.fillMaxWidth().horizontalScrollRow(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                for (m in MockData.markets) {
                    val sel = m == mkt
                    Box(
                        Modifier.padding(end = 8.dp).clip(RoundedCornerShape(FxLayout.cardCorner)).background(if (sel) FxColors.frost else FxColors.cardHi)
                            .clickable { mkt = m }.padding(12.dp, 6.dp), contentAlignment = Alignment.TopStart
                    ) {
                        Text(m, color = if (sel) FxColors.onFrost else FxColors.textDim, fontSize = 11.sp)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))

            DividerLine()
            // 训练标的
            Row(
                Modifier.fillMaxWidth().clickable { showTarget = true }.padding(16.dp, 14.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
            ) {
                Text("训练标的", color = FxColors.text, fontSize = 14.sp)
                Text(" *", color = FxColors.up, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                // The code is uppercased only for display. tCode itself keeps the case of the
                // cached entry.
                Text(
                    if (tCode.isBlank()) "请选择" else "$tName ${tCode.uppercase()}",
                    color = FxColors.textDim, fontSize = 13.sp
                )
                Spacer(Modifier.width(4.dp))
                Text("›", color = FxColors.textFaint, fontSize = 16.sp)
            }
            DividerLine()

            // 训练区间
            Row(
                Modifier.fillMaxWidth().padding(16.dp, 14.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
            ) {
                Text("训练区间", color = FxColors.text, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier.clip(RoundedCornerShape(8.dp)).background(FxColors.cardHi)
                        .clickable(enabled = dates.isNotEmpty()) { showStart = true }
                        .padding(12.dp, 7.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        tStart.ifBlank { "开始时间" }, color = if (tStart.isBlank()) FxColors.textFaint else FxColors.text,
                        fontSize = 11.sp
                    )
                }
                Spacer(Modifier.width(6.dp))
                Text("至", color = FxColors.textFaint, fontSize = 11.sp)
                Spacer(Modifier.width(6.dp))
                Box(
                    Modifier.clip(RoundedCornerShape(8.dp)).background(FxColors.cardHi)
                        .clickable(enabled = dates.isNotEmpty()) { showEnd = true }
                        .padding(12.dp, 7.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        tEnd.ifBlank { "结束时间" }, color = if (tEnd.isBlank()) FxColors.textFaint else FxColors.text,
                        fontSize = 11.sp
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            if (marketCodes.isEmpty())
                "本地还没有${mkt}的日K数据，请先到「我的 → 行情数据管理」下载。"
            else
                "可指定 ${marketCodes.size} 只本地已下载的${mkt}标的",
            color = Color(0xFF8A8F9C), fontSize = 11.sp
        )
        // 报错信息
        errMsg?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = FxColors.up, fontSize = 11.sp)
        }

        Spacer(Modifier.height(16.dp))
        // 开始训练按钮
        Box(
            Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(24.dp))
                .background(Color(0xFFD81B60)).clickable {
                    // Clear the previous message first, so that a valid press doesn't keep showing
                    // an old error.
                    errMsg = null
                    if (tCode.isBlank()) { errMsg = "请选择训练标的"; return@clickable }
                    if (tStart.isBlank() || tEnd.isBlank()) { errMsg = "请选择训练区间"; return@clickable }
                    // This compares strings, not dates. It orders correctly only while the dates
                    // share one fixed-width, zero-padded format, where lexicographic order equals
                    // chronological order.
                    if (tStart > tEnd) { errMsg = "开始日期不能晚于结束日期"; return@clickable }
                    // indexOf returns -1 for a date missing from this stock's list, for example
                    // one left over from an earlier pick. That case is rejected below.
                    val s = dates.indexOf(tStart); val e = dates.indexOf(tEnd)
                    if (s < 0 || e < 0) {
                        errMsg = "请从本地行情日期中选择训练区间"
                        return@clickable
                    }
                    // The count includes both ends. A start at index 3 and an end at index 7 give
                    // 7 - 3 + 1 = 5 bars.
                    val bars = e - s + 1
                    onStart(tCode, tStart, tEnd, bars)
                },
            contentAlignment = Alignment.Center
        ) {
            Text("开始训练",
                color = FxColors.onFrost, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(24.dp))
        Text("最近指定训练", color = FxColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Only records whose mode name contains "指定" are listed. At most the first ten are shown,
        // in the order AppStore holds them.
        val mine = AppStore.records.filter { it.modeName.contains("指定") }
        if (mine.isEmpty()) {
            FxEmpty("👛", "尚未有过特殊训练", "~选择标的与区间开始吧~")
        } else {
            RecordGroup(mine.take(10))
        }
    }

    // 弹窗：训练标的
    if (showTarget) {
        // Because this is remembered inside the if block, the filter text is discarded when the
        // dialog closes and starts blank on each opening.
        var query by remember { mutableStateOf("") }
        val shown = marketCodes.filter {
            // Name matching is case-sensitive, while code matching ignores case. A blank query
            // shows every stock of the market.
            query.isBlank() || it.name.contains(query) || it.code.contains(query, true)
        }
        AlertDialog(
            onDismissRequest = { showTarget = false },
            confirmButton = { TextButton(onClick = { showTarget = false }) { Text("关闭") } },
            title = { Text("选择训练标的", color = FxColors.text) },
            text = {
                Column {
                    OutlinedTextField(
                        value = query, onValueChange = { query = it },
                        label = { Text("名称 / 代码筛选", color = FxColors.textFaint) },
                        singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    Column(Modifier.height(300.dp).verticalScroll(rememberScrollState())) {
                        // The hint covers only a market with no cached stocks. A query that
                        // matches nothing leaves the list empty.
                        if (marketCodes.isEmpty()) {
                            Text("当前市场暂无本地数据，请先在「设置 → 行情数据管理」下载。", color = FxColors.textDim, fontSize = 12.sp)
                        } else {
                            for (s in shown) {
                                val isSel = s.code == tCode
                                Row(
                                    Modifier.fillMaxWidth().background(if (isSel) FxColors.frost else Color.Transparent)
                                        .clickable {
                                            // Picking a stock clears the range, because the old
                                            // dates may not exist in the new stock's data.
                                            tCode = s.code
                                            tName = s.name
                                            tStart = ""
                                            tEnd = ""
                                            showTarget = false
                                        }.padding(8.dp, 10.dp),
                                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
                                ) {
                                    Text(if (isSel) "●" else "○", color = if (isSel) FxColors.up else FxColors.textFaint)
                                    Spacer(Modifier.width(8.dp))
                                    Text(s.name, color = FxColors.text, fontSize = 13.sp)
                                    Spacer(Modifier.width(8.dp))
                                    Text(s.code.uppercase(), color = FxColors.textDim, fontSize = 11.sp)
                                    Spacer(Modifier.weight(1f))
                                    Text("${s.days}根", color = FxColors.textFaint, fontSize = 10.sp)
                                }
                                DividerLine()
                            }
                        }
                    }
                }
            },
            containerColor = FxColors.sheetBg
        )
    }

    // 弹窗：开始/结束日期选择
    if (showStart || showEnd) {
        // One dialog serves both ends. When showStart is set, it decides both the title and which
        // field the pick writes to.
        AlertDialog(
            onDismissRequest = { showStart = false; showEnd = false },
            confirmButton = { TextButton(onClick = { showStart = false; showEnd = false }) { Text("取消") } },
            title = { Text(if (showStart) "选择开始时间" else "选择结束时间", color = FxColors.text) },
            text = {
                Column(Modifier.height(300.dp).verticalScroll(rememberScrollState())) {
                    for (d in dates) {
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                if (showStart) tStart = d else tEnd = d
                                // Both flags are cleared, so a pick always closes the dialog
                                // whichever end was open.
                                showStart = false; showEnd = false
                            }.padding(0.dp, 9.dp)
                        ) {
                            Text(d, color = FxColors.text, fontSize = 13.sp)
                        }
                    }
                }
            },
            containerColor = FxColors.sheetBg
        )
    }
}
