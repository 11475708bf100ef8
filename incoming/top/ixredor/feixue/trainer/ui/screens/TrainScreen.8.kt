package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.StockRepository
import top.ixredor.feixue.trainer.ui.components.FxEmpty
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout
import kotlinx.coroutines.launch

// Setup panel for history training: target stock, anchor date, replay period,
// day count, and the list of recent history-training records.
@Composable
private fun HistorySetupPanel(onStart: (String, String, String, String, Int) -> Unit) {
    val context = LocalContext.current
    // Remembered so that recomposition does not build a new repository each time.
    val repository = remember { StockRepository(context) }
    val coroutineScope = rememberCoroutineScope()
    var selectedCode by remember { mutableStateOf("") }
    var selectedName by remember { mutableStateOf("") }
    var periodKey by remember { mutableStateOf("m5") }
    // The default of 1 day is within every period's limit, so it never needs clamping.
    var daysValue by remember { mutableIntStateOf(1) }
    var anchorDate by remember { mutableStateOf("") }
    var showTarget by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val cachedStocks = remember { mutableStateListOf<StockRepository.CachedStock>() }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so the cache list is loaded once each time this panel enters composition.
        // addAll appends to the list, which starts empty at that point.
        cachedStocks.addAll(repository.cachedStocks())
    }

    val periodOptions = listOf("m5" to "5分", "m15" to "15分", "m30" to "30分", "m60" to "60分")
    val maxDaysByPeriod = mapOf("m5" to 14, "m15" to 40, "m30" to 80, "m60" to 160)
    // periodKey is only ever set from periodOptions keys, and each of those is in maxDaysByPeriod,
    // so the fallback of 14 is reached only if the two lists drift apart.
    val maxDays = maxDaysByPeriod[periodKey] ?: 14

    // Clamp the chosen day count when the period's limit shrinks.
    LaunchedEffect(periodKey) {
        // This runs after the frame that changed periodKey has been drawn, so for that one frame
        // daysValue can exceed maxDays and no day chip is highlighted. It only lowers the value.
        // For example, 40 days on m15, then switching to m5, gives 14; switching back to m15 keeps
        // 14.
        if (daysValue > maxDays) {
            daysValue = maxDays
        }
    }

    // For m5 this gives 1, 3, 5, 10, 14, and the last one is labelled "上限14天". The distinct() call
    // keeps a single chip if a period limit ever equals one of the fixed counts. The sorted() call
    // keeps the limit in order among them.
    val dayOptions = listOf(1, 3, 5, 10, maxDays)
        .distinct()
        .sorted()
        .map { value -> value to (if (value == maxDays) "上限" else "") + "${value}天" }

    Column(
        modifier = Modifier.padding(16.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(FxColors.frost.copy(alpha = 0.12f))
                .padding(12.dp),
        ) {
            Text(
                text = "历史训练：用腾讯在线分钟行情，回放某段历史交易日的分时与 K 线，逐分钟做买卖决策（不挂钩账户雪花币，仅作训练）。等全量数据上传服务器后可无缝切换数据源。",
                color = FxColors.frostSoft,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }

        Spacer(Modifier.height(14.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(FxLayout.cardCornerLg))
                .background(FxColors.card),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showTarget = true }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("训练标的", color = FxColors.text, fontSize = 14.sp)
                Text(" *", color = FxColors.up, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                Text(
                    text = if (selectedCode.isBlank()) "请选择 / 输入"
                    else "$selectedName ${selectedCode.uppercase()}",
                    color = FxColors.textDim,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.width(4.dp))
                Text("›", color = FxColors.textFaint, fontSize = 16.sp)
            }
            DividerLine()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = selectedCode,
                    onValueChange = {
                        selectedCode = it.filter { char -> char.isLetterOrDigit() }.take(8)
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("请输入代码") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = FxColors.text,
                        unfocusedTextColor = FxColors.text,
                        cursorColor = FxColors.frost,
                        focusedBorderColor = FxColors.frost,
                        unfocusedBorderColor = FxColors.hairline,
                    ),
                )
                Spacer(Modifier.width(8.dp))
                // Fetching needs a non-blank code and no fetch already running.
                val canFetch = !loading && selectedCode.isNotBlank()
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(FxColors.cardHi)
                        .clickable(enabled = canFetch) {
                            coroutineScope.launch {
                                loading = true
                                // A null result leaves the previous selectedName in place. loading
                                // is set before the call and cleared after it, and canFetch reads
                                // it, so the button stays disabled while a fetch is in flight.
                                fetchStockName(selectedCode)?.let { selectedName = it }
                                loading = false
                            }
                        }
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                ) {
                    Text(
                        text = if (loading) "…" else "获取名称",
                        color = FxColors.frost,
                        fontSize = 12.sp,
                    )
                }
            }

            DividerLine()

            // Only digits and '-' are kept, capped at 10 characters, which is the length of the
            // yyyy-MM-dd placeholder. The format itself is not checked here, and an empty value is
            // passed to onStart as is.
            OutlinedTextField(
                value = anchorDate,
                onValueChange = {
                    anchorDate = it.filter { char -> char.isDigit() || char == '-' }.take(10)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                placeholder = { Text("yyyy-MM-dd") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = FxColors.text,
                    unfocusedTextColor = FxColors.text,
                    cursorColor = FxColors.frost,
                    focusedBorderColor = FxColors.frost,
                    unfocusedBorderColor = FxColors.hairline,
                ),
            )
        }
        Spacer(Modifier.height(12.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("回放周期", color = FxColors.text, fontSize = 13.sp)
            Spacer(Modifier.width(10.dp))
            Row(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScrollRow(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                periodOptions.forEach { (key, label) ->
                    val selected = key == periodKey
                    Box(
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .clip(RoundedCornerShape(FxLayout.cardCorner))
                            .background(if (selected) FxColors.frost else FxColors.cardHi)
                            .clickable { periodKey = key }
                            .padding(horizontal = 9.dp, vertical = 6.dp),
                    ) {
                        Text(
                            label,
                            color = if (selected) FxColors.onFrost else FxColors.textDim,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        Text(
            text = "连训天数（含当前周期上限）",
            modifier = Modifier.padding(start = 4.dp),
            color = FxColors.text,
            fontSize = 13.sp,
        )

        Spacer(Modifier.height(6.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp)
                .horizontalScrollRow(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A chip shows as selected only when its value equals daysValue exactly, so after a
            // clamp the limit chip is the one highlighted.
            dayOptions.forEach { (value, label) ->
                val selected = value == daysValue
                Box(
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .clip(RoundedCornerShape(FxLayout.cardCorner))
                        .background(if (selected) FxColors.frost else FxColors.cardHi)
                        .clickable { daysValue = value }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    Text(
                        label,
                        color = if (selected) FxColors.onFrost else FxColors.textDim,
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        if (cachedStocks.isEmpty()) {
            Text(
                text = "本地还没有已下载的日K数据；仍可手动输入任意 A 股 / 港股 / 美股代码直接训练。",
                color = FxColors.textFaint,
                fontSize = 11.sp,
            )
        } else {
            Text(
                text = "已下载 ${cachedStocks.size} 只本地标的，可直接选择训练。",
                color = FxColors.textFaint,
                fontSize = 11.sp,
            )
        }

        errorMessage?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = FxColors.up, fontSize = 11.sp)
        }

        Spacer(Modifier.height(16.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(FxColors.frost, FxColors.frostDeep),
                    ),
                )
                .clickable {
                    // The code is the only required field. The name and anchor date may still be
                    // empty when onStart is called.
                    if (selectedCode.isBlank()) {
                        errorMessage = "请先选择训练标的"
                    } else {
                        errorMessage = null
                        // The arguments go in the order of the onStart signature: code, name,
                        // period key, anchor date, days.
                        onStart(selectedCode, selectedName, periodKey, anchorDate, daysValue)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Text("开始训练", color = FxColors.onFrost, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(24.dp))
        Text("最近历史训练", color = FxColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Recomputed on each recomposition from AppStore.records. Only records whose modeName
        // contains "历史训练" are kept, and the first ten of them in store order are shown.
        val historyRecords = AppStore.records.filter { it.modeName.contains("历史训练") }
        if (historyRecords.isEmpty()) {
            FxEmpty(icon = "🕰️", title = "还没有历史训练记录", subtitle = "~选标的与周期开始吧~")
        } else {
            RecordGroup(historyRecords.take(10))
        }
    }

    // The dialog sits outside the main Column, so it does not take a place in the scrolling
    // layout.
    if (showTarget) {
        // Remembered inside the if block, so the query is dropped when the dialog closes and
        // starts empty on every reopen.
        var searchQuery by remember { mutableStateOf("") }
        val filteredStocks = cachedStocks.filter {
            // A blank query lists every cached stock. Name matching is case-sensitive, while code
            // matching ignores case.
            searchQuery.isBlank() || it.name.contains(searchQuery) || it.code.contains(searchQuery, ignoreCase = true)
        }
        AlertDialog(
            onDismissRequest = { showTarget = false },
            confirmButton = {
                TextButton(onClick = { showTarget = false }) { Text("关闭") }
            },
            title = { Text("选择训练标的") },
            text = {
                Column {
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("搜索名称或代码") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = FxColors.text,
                            unfocusedTextColor = FxColors.text,
                            cursorColor = FxColors.frost,
                            focusedBorderColor = FxColors.frost,
                            unfocusedBorderColor = FxColors.hairline,
                        ),
                    )
                    Spacer(Modifier.height(8.dp))
                    Column(
                        modifier = Modifier
                            .height(240.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        if (filteredStocks.isEmpty()) {
                            Text(
                                "本地还没有标的，先去「我的 → 行情数据管理」采集，或直接手动输入代码。",
                                color = FxColors.textFaint,
                                fontSize = 12.sp,
                            )
                        }
                        filteredStocks.forEach { stock ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        selectedCode = stock.code
                                        selectedName = stock.name
                                        // Picking from the list clears the anchor date, so a date
                                        // typed for the previous stock does not carry over to the
                                        // new one.
                                        anchorDate = ""
                                        showTarget = false
                                    }
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(stock.name, color = FxColors.text, fontSize = 13.sp)
                                    Text(
                                        stock.code.uppercase(),
                                        color = FxColors.textFaint,
                                        fontSize = 10.sp,
                                    )
                                }
                                Text(
                                    "${stock.count} 根",
                                    color = FxColors.textFaint,
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
            },
            containerColor = FxColors.sheetBg,
        )
    }
}
