/*
 * Builds the secondary pages under the "mine" menu as Compose screens, each wrapped in SubPage: a
 * top bar over a LazyColumn filled by the caller's item blocks. Every screen reads AppStore state
 * directly while composing and writes back only through AppStore methods, so any change it makes
 * shows up on the next recomposition. Local UI state (tips, busy flags, selections) lives in
 * remember and is lost when the screen leaves composition. The watchlist, feedback and about
 * screens start background work and clear their busy flag when it finishes; the watchlist screen
 * also bumps a reload counter so its loading effect runs again.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import top.ixredor.feixue.trainer.BuildConfig
import top.ixredor.feixue.trainer.R
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.core.FxUpdate
import top.ixredor.feixue.trainer.core.FxUser
import top.ixredor.feixue.trainer.core.ManualCheckResult
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.MsgItemCreatedAtDescComparator
import top.ixredor.feixue.trainer.data.StockRepository
import top.ixredor.feixue.trainer.ui.charts.CandleChart
import top.ixredor.feixue.trainer.ui.components.FxCard
import top.ixredor.feixue.trainer.ui.components.FxEmpty
import top.ixredor.feixue.trainer.ui.components.FxGhostButton
import top.ixredor.feixue.trainer.ui.components.FxPills
import top.ixredor.feixue.trainer.ui.components.FxPrimaryButton
import top.ixredor.feixue.trainer.ui.components.FxSectionTitle
import top.ixredor.feixue.trainer.ui.components.FxTag
import top.ixredor.feixue.trainer.ui.components.FxTopBar
import top.ixredor.feixue.trainer.ui.components.RefEmpty
import top.ixredor.feixue.trainer.ui.components.fxPageBg
import top.ixredor.feixue.trainer.ui.theme.FxColors

/* 「我的」菜单的二级页：训练数据、我的收藏、重置卡、道具商城、消息中心、问题反馈、关于。 */

/** 二级页骨架：顶栏 + 列表。 */
@Composable
internal fun SubPage(title: String, onBack: () -> Unit, content: LazyListScope.() -> Unit) {
    // The LazyColumn gets weight(1f) so it takes only the height left under FxTopBar and scrolls
    // inside it. The content lambda has LazyListScope as receiver, so callers add item and items
    // blocks directly.
    Column(Modifier.fillMaxSize().fxPageBg()) {
        FxTopBar(title, onBack)
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/** 页内输入框，配色同行情数据管理的代码输入框。 */
@Composable
internal fun PageField(label: String, value: String, minLines: Int = 1, onChange: (String) -> Unit) {
    // singleLine follows minLines: the default 1 gives a one-line field, while FeedbackScreen's 5
    // gives a multi-line box that starts five lines tall.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        singleLine = minLines == 1,
        minLines = minLines,
        label = { Text(label, fontSize = 12.sp) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = FxColors.text,
            unfocusedTextColor = FxColors.text,
            cursorColor = FxColors.frost,
            focusedBorderColor = FxColors.frost,
            unfocusedBorderColor = FxColors.hairline,
            focusedLabelColor = FxColors.frost,
            unfocusedLabelColor = FxColors.textFaint,
        ),
    )
}

/** 结果提示行：成功 aurora，失败 up 色。 */
@Composable
private fun ResultLine(text: String?, ok: Boolean) {
    // A null text renders nothing, not even the spacer, so callers can pass a tip that has not
    // been set yet.
    if (text == null) return
    Spacer(Modifier.height(8.dp))
    Text(text, color = if (ok) FxColors.aurora else FxColors.up, fontSize = 12.sp)
}

/** 三列指标网格（[Kpi]）。 */
@Composable
private fun KpiGrid(cells: List<Pair<String, String>>) {
    // Cells are laid out three to a row, as (value, label) pairs. Nine cells make three full rows.
    // Seven cells would leave one cell in the last row, and repeat(2) adds two weighted spacers so
    // that cell keeps a one-third width and lines up with the column above.
    cells.chunked(3).forEach { row ->
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth()) {
            row.forEach { (value, label) -> Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { Kpi(value, label) } }
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/** 训练数据：账户累计统计（UserState）与训练记录统计（AppStore.records）。 */
@Composable
fun TrainDataScreen(onBack: () -> Unit) {
    // The user state and the record list are read in composition, so the page shows their values
    // at the last recomposition.
    val u = AppStore.user
    val recs = AppStore.records
    SubPage("训练数据", onBack) {
        item {
            FxCard(padding = 14) {
                FxSectionTitle("累计统计")
                KpiGrid(listOf(
                    "${u.sessions}" to "训练局数",
                    FxFormat.duration(u.totalSeconds) to "累计研习",
                    "${u.totalBars}" to "播放K线",
                    "${u.totalOpen}" to "开仓次数",
                    FxFormat.pctPlain(u.openWinRate) to "开仓胜率",
                    FxFormat.holdings(u.holdDays) to "持仓天数",
                    "${u.richTimes}" to "暴富次数",
                    "${u.bustTimes}" to "破产次数",
                    "${u.pkWin}/${u.pkSessions}" to "PK 胜/场",
                ))
            }
        }
        item {
            FxCard(padding = 14) {
                FxSectionTitle("训练记录（${recs.size}）")
                // The empty case must stay in its own branch: maxOf and minOf throw on an empty
                // collection, and the share of winning rounds would divide by zero.
                if (recs.isEmpty()) {
                    Text("完成一局训练后，这里会给出统计。", color = FxColors.textFaint, fontSize = 11.sp)
                } else {
                    // Only a strictly positive returnPct counts as a win, so a break-even round
                    // counts as not won. For returns 0.1, 0 and -0.05: wins is 1, the share is
                    // 1/3, the average is about 0.0167, the best is 0.1 and the worst is -0.05.
                    val wins = recs.count { it.returnPct > 0 }
                    KpiGrid(listOf(
                        "$wins" to "盈利局数",
                        FxFormat.pctPlain(wins.toDouble() / recs.size) to "盈利局占比",
                        FxFormat.pct(recs.map { it.returnPct }.average()) to "平均收益",
                        FxFormat.pct(recs.maxOf { it.returnPct }) to "最佳一局",
                        FxFormat.pct(recs.minOf { it.returnPct }) to "最差一局",
                        FxFormat.signed(recs.sumOf { it.coinDelta }) to "累计盈亏",
                    ))
                }
            }
        }
    }
}

/**
 * 我的收藏：自选行（[watchlistRows] / [WatchlistRowItem]），点开看日K；下方本地行情点 ☆ 加入自选
 * （AppStore.toggleWatch）；本地没有行情时可一键下载示例（[downloadWatchlistSamples]）。
 */
@Composable
fun WatchlistScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The repository is created once per time this screen enters composition and is shared by the
    // loading effect and the sample download.
    val repository = remember { StockRepository(ctx) }
    val scope = rememberCoroutineScope()
    // These three are kept as MutableState objects rather than delegated vars because
    // WatchlistRowItem receives and writes them.
    val rows = remember { mutableStateOf(emptyList<WatchRow>()) }
    val detail = remember { mutableStateOf<WatchRow?>(null) }
    // -1 means no candle is selected; the detail view then shows the last bar.
    val sel = remember { mutableIntStateOf(-1) }
    val cached = remember { mutableStateListOf<StockRepository.CachedStock>() }
    var reload by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<String?>(null) }
    // Re-read after every change of the watchlist and after a sample download.
    LaunchedEffect(AppStore.watchlist.size, reload) {
        rows.value = watchlistRows(AppStore.watchlist, repository)
        // The cached list is cleared and refilled in place, so the items block below keeps working
        // on the same SnapshotStateList.
        cached.clear(); cached.addAll(repository.cachedStocks())
    }
    // While a row is open, its detail view replaces the whole list. BackHandler closes the detail
    // instead of leaving the screen, and the return below skips the list.
    detail.value?.let { row ->
        BackHandler { detail.value = null }
        Column(Modifier.fillMaxSize().fxPageBg()) {
            FxTopBar(row.name, { detail.value = null })
            // getOrNull(-1) yields null, so with no selection the header falls back to row.last.
            val k = row.klines.getOrNull(sel.intValue) ?: row.last
            Column(Modifier.padding(12.dp)) {
                Text("${row.code.uppercase()} · ${k.date}", color = FxColors.textFaint, fontSize = 11.sp)
                Text(
                    "收 ${FxFormat.dec(k.close)}  开 ${FxFormat.dec(k.open)}  高 ${FxFormat.dec(k.high)}  低 ${FxFormat.dec(k.low)}  量 ${FxFormat.vol(k.volume)}",
                    color = FxColors.text, fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                // The chart gets null for no selection, and a null from onSelect is stored back as
                // -1, so sel always holds either a bar index or -1.
                CandleChart(
                    row.klines, Modifier.fillMaxWidth().height(280.dp),
                    prefs = AppStore.chartPrefs, redUp = AppStore.user.upIsRed,
                    selected = sel.intValue.takeIf { it >= 0 }, onSelect = { sel.intValue = it ?: -1 },
                    dark = !FxColors.light,
                )
                Spacer(Modifier.height(12.dp))
                // Toggling changes the watchlist size and so re-runs the loading effect. The open
                // detail stays on screen because detail is not cleared here.
                FxGhostButton(if (AppStore.isWatched(row.code)) "★ 取消自选" else "☆ 加入自选", onClick = { AppStore.toggleWatch(row.code, row.name) })
            }
        }
        return
    }
    SubPage("我的收藏", onBack) {
        if (rows.value.isEmpty()) item {
            // busy blocks a second download while one runs. After downloadWatchlistSamples
            // returns, busy is cleared and reload is bumped so the effect re-reads rows and cached
            // stocks. Messages from the download land in toast.
            RefEmpty(R.drawable.fx_watchlist_empty, "还没有自选", "在下方本地行情里点 ☆ 加入自选", if (busy) "下载中…" else "一键下载示例行情") {
                if (!busy) {
                    busy = true
                    scope.launch { downloadWatchlistSamples(repository) { toast = it }; busy = false; reload++ }
                }
            }
        } else item {
            // All rows go into a single lazy item so they share one clipped, rounded card. The
            // item scope is passed along with each index to the row content.
            val itemScope = this
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(FxColors.card)) {
                rows.value.indices.forEach { WatchlistRowItem(rows, detail, sel)(itemScope, it) }
            }
        }
        // The toast stays until the screen leaves composition, because nothing clears it.
        toast?.let { item { Text(it, color = FxColors.textDim, fontSize = 12.sp) } }
        item { FxSectionTitle("本地行情（${cached.size}）") }
        // Keying by code keeps each row's identity stable when the list is refilled after a
        // reload.
        items(cached, key = { it.code }) { s ->
            val watched = AppStore.isWatched(s.code)
            // Tapping anywhere on the row toggles the stock in or out of the watchlist. The star
            // reflects isWatched as read in this composition.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(FxColors.card)
                    .clickable { AppStore.toggleWatch(s.code, s.name) }.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(s.name, color = FxColors.text, fontSize = 14.sp)
                    Text("${s.code.uppercase()} · ${s.count} 根", color = FxColors.textFaint, fontSize = 10.sp)
                }
                Text(if (watched) "★" else "☆", color = if (watched) FxColors.gold else FxColors.textFaint, fontSize = 18.sp)
            }
        }
    }
}

/** 雪花重置卡：持有张数与当前资金，使用后雪花币回到 1 万（AppStore.useResetCard）。 */
@Composable
fun ResetCardScreen(onBack: () -> Unit, onOpenShop: () -> Unit) {
    // The button is enabled only while resetCards > 0. The tip is set only when useResetCard
    // returns true and is never cleared afterwards.
    val u = AppStore.user
    var tip by remember { mutableStateOf<String?>(null) }
    SubPage("雪花重置卡", onBack) {
        item {
            FxCard(padding = 16) {
                Text("持有 ${u.resetCards} 张", color = FxColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(
                    "当前雪花币 ${FxFormat.money(u.snowCoin)}" + if (u.busted) " · 已破产" else "",
                    color = if (u.busted) FxColors.up else FxColors.textDim, fontSize = 12.sp,
                )
                Spacer(Modifier.height(4.dp))
                Text("使用一张重置卡，雪花币恢复至 1 万初始值。", color = FxColors.textFaint, fontSize = 11.sp)
                Spacer(Modifier.height(12.dp))
                FxPrimaryButton("立即使用", enabled = u.resetCards > 0, onClick = {
                    if (AppStore.useResetCard()) tip = "重置成功，雪花币已恢复至 10,000"
                })
                Spacer(Modifier.height(8.dp))
                FxGhostButton("去道具商城购买", onClick = onOpenShop)
                ResultLine(tip, true)
            }
        }
    }
}

/** 道具商城：AppStore.props，用雪花币购买（AppStore.spendCoin）；重置卡计入 UserState.resetCards。 */
@Composable
fun PropsShopScreen(onBack: () -> Unit) {
    // The tip holds the message text and whether it reports success, which ResultLine turns into
    // the line's color.
    var tip by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    SubPage("道具商城", onBack) {
        item {
            Text("雪花币余额 ${FxFormat.money(AppStore.user.snowCoin)}", color = FxColors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            ResultLine(tip?.first, tip?.second == true)
        }
        // Items are built by index so the click handler can write a changed copy back into
        // AppStore.props[i].
        items(AppStore.props.size) { i ->
            val p = AppStore.props[i]
            // For the reset card, the held count comes from the user state, not from the prop
            // entry's own count.
            val held = if (p.id == "reset") AppStore.user.resetCards else p.count
            FxCard(padding = 14) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.name, color = FxColors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(3.dp))
                        Text(p.desc, color = FxColors.textFaint, fontSize = 11.sp)
                        Spacer(Modifier.height(3.dp))
                        Text("持有 $held", color = FxColors.textDim, fontSize = 11.sp)
                    }
                    Text(
                        "${p.price} 雪花币",
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(FxColors.frost).clickable {
                            // Coins are spent first, and nothing is granted when spendCoin returns
                            // false. On success, a reset card raises user.resetCards by one. Any
                            // other prop is replaced by a copy with count + 1 (for example 2
                            // becomes 3) and then saved explicitly with AppStore.save().
                            tip = if (!AppStore.spendCoin(p.price.toDouble(), "购买${p.name}")) {
                                "雪花币不足，无法购买${p.name}" to false
                            } else {
                                if (p.id == "reset") AppStore.updateUser { it.copy(resetCards = it.resetCards + 1) }
                                else { AppStore.props[i] = p.copy(count = p.count + 1); AppStore.save() }
                                "购买成功：${p.name} +1" to true
                            }
                        }.padding(horizontal = 14.dp, vertical = 7.dp),
                        color = FxColors.onFrost, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/** 消息中心：打开即全部已读（AppStore.markAllRead），本次打开前未读的消息带红点。 */
@Composable
fun MessagesScreen(onBack: () -> Unit) {
    // The unread ids are captured once, in the first composition. The LaunchedEffect runs
    // markAllRead only after that, so the red dots stay for this visit even though every message
    // is already marked read.
    val unread = remember { AppStore.messages.filter { !it.read }.map { it.id }.toSet() }
    LaunchedEffect(Unit) { AppStore.markAllRead() }
    val list = AppStore.messages.sortedWith(MsgItemCreatedAtDescComparator())
    SubPage("消息中心", onBack) {
        // With no messages, only the placeholder shows, because items(list) then adds nothing.
        if (list.isEmpty()) item { FxEmpty("🔔", "暂无消息", "公告与系统通知会出现在这里") }
        items(list) { m ->
            FxCard(padding = 14) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FxTag(m.category, FxColors.frost)
                    Spacer(Modifier.width(8.dp))
                    Text(m.title, color = FxColors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (m.id in unread) Box(Modifier.size(7.dp).clip(CircleShape).background(FxColors.up))
                }
                Spacer(Modifier.height(6.dp))
                Text(m.content, color = FxColors.textDim, fontSize = 12.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(6.dp))
                Text(FxFormat.stamp(m.createdAt), color = FxColors.textFaint, fontSize = 10.sp)
            }
        }
    }
}

/**
 * The selected pill's index points into this list, and the chosen label is the type string sent
 * with the feedback.
 */
private val FEEDBACK_TYPES = listOf("功能异常", "产品建议", "其他")

/** 问题反馈：类型、内容、联系方式，提交到 FxUser.pushFeedbackAsync。 */
@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    // type is an index into FEEDBACK_TYPES and starts at the first entry.
    var type by remember { mutableIntStateOf(0) }
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var tip by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    SubPage("问题反馈", onBack) {
        item {
            FxCard(padding = 14) {
                FxPills(FEEDBACK_TYPES, type) { type = it }
                PageField("遇到的问题或建议", content, 5) { content = it }
                PageField("联系方式（选填）", contact) { contact = it }
                Spacer(Modifier.height(12.dp))
                // Submitting needs non-blank content and no request in flight. Content and contact
                // are trimmed before sending. The callback clears sending; on success it also
                // empties the content but keeps the contact, and either way it sets the result
                // tip.
                FxPrimaryButton(if (sending) "提交中…" else "提交", enabled = !sending && content.isNotBlank(), onClick = {
                    sending = true
                    FxUser.pushFeedbackAsync(FEEDBACK_TYPES[type], content.trim(), contact.trim()) { ok ->
                        sending = false
                        if (ok) content = ""
                        tip = if (ok) "提交成功，感谢你的反馈" to true else "提交失败，请检查网络后重试" to false
                    }
                })
                ResultLine(tip?.first, tip?.second == true)
            }
        }
    }
}

/** 关于：版本（BuildConfig）、免责声明与手动检查更新（FxUpdate.checkManual），有新版可下载安装。 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // The context is needed by downloadAndInstall.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<ManualCheckResult?>(null) }
    var progress by remember { mutableStateOf<String?>(null) }
    SubPage("关于飞雪训练", onBack) {
        item {
            Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("❄", color = FxColors.frost, fontSize = 56.sp)
                Text("飞雪训练", color = FxColors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("v${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）", color = FxColors.textFaint, fontSize = 12.sp)
            }
        }
        item {
            FxCard(padding = 14) {
                FxSectionTitle("免责声明")
                Text(
                    "本应用为 K 线模拟训练工具，全部行情为历史数据回放，所有数据均为模拟，不构成任何投资建议。",
                    color = FxColors.textDim, fontSize = 12.sp, lineHeight = 18.sp,
                )
            }
        }
        item {
            FxCard(padding = 14) {
                // checking blocks a second check until checkManual returns inside the coroutine.
                // The result is then kept until the next check.
                FxPrimaryButton(if (checking) "检查中…" else "检查更新", enabled = !checking, onClick = {
                    checking = true
                    scope.launch { result = FxUpdate.checkManual(); checking = false }
                })
                val info = result?.info
                // The download button appears only when an update is reported and the result
                // carries info. For any other result, its message is shown instead.
                if (result?.hasUpdate == true && info != null) {
                    Spacer(Modifier.height(10.dp))
                    Text("发现新版本 ${info.ver}" + if (info.note.isBlank()) "" else "：${info.note}", color = FxColors.text, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    // Once tapped, the button's label becomes the progress text: it starts at "下载中
                    // 0%", is updated by the percent callback, and is replaced by whatever message
                    // the other callback reports.
                    FxGhostButton(progress ?: "立即更新", onClick = {
                        progress = "下载中 0%"
                        FxUpdate.downloadAndInstall(ctx, info, { _, msg -> progress = msg }, { p -> progress = "下载中 $p%" })
                    })
                } else result?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it.message, color = FxColors.textDim, fontSize = 12.sp)
                }
            }
        }
    }
}
