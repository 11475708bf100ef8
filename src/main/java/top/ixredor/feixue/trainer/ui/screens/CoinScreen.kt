/*
 * Shows the snow-coin ledger screen: a summary card with the current balance and income and
 * spending totals, a row of kind filters, and one card per log entry. CoinScreen reads the entries
 * and balance from AppStore and passes the list through reconcileBalances, which rebuilds each
 * entry's running balance for display only. Clicking a chip changes the activeFilter state, which
 * refilters the reconciled list. CoinRow draws each entry and picks its colors and tag from the
 * entry's kind.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.CoinLog
import top.ixredor.feixue.trainer.ui.components.FxTopBar
import top.ixredor.feixue.trainer.ui.components.fxPageBg
import top.ixredor.feixue.trainer.ui.theme.FxColors

/**
 * 雪花币明细页
 * - FxTopBar "雪花币明细"
 * - 汇总卡：余额 + 收入/支出合计
 * - 筛选 全部/训练/签到/任务；FilterChip 选中态 FROST 实底 + 白字
 * - 流水行：左侧 34dp 圆底色 kind 标签 + 标题/时间 + 右侧 ±金额/余额（up/down 色）
 * - 空态：'暂无该类来源的流水'
 * - 余额校准：diff = AppStore.user.snowCoin - balance_{i=0}；|diff|>=0.005 则整列表 +diff（纯读，不写）
 */

/**
 * 重算每笔流水的 balance：
 *   从末条（最早）的 balance 起，倒序累加 delta 得到每条之后的余额，
 *   再整体平移，使首条（最新）余额与当前币余额一致 —— 仅展示用，不写回存储
 * @param list 最新在 0、最早在 N-1 的流水
 * @param authoritative 当前 AppStore.user.snowCoin（与首条 balance 对齐）
 * @return 同序、同 id/kind/delta/title/time，balance 已重算
 */
private fun reconcileBalances(list: List<CoinLog>, authoritative: Double): List<CoinLog> {
    // With an empty list there is no oldest entry to start from and no newest entry to align, so
    // the list is returned as is.
    if (list.isEmpty()) return list
    val out = arrayOfNulls<CoinLog>(list.size)
    // The oldest entry's stored balance is taken as correct and its own delta is not added again.
    // Only the newer entries are rebuilt from it.
    var bal = list[list.size - 1].balance   // i = N-1 起：bal = coinLogs[N-1].balance
    out[list.size - 1] = list[list.size - 1].copy(balance = bal)
    // Walks from oldest to newest, so each index gets the balance after its delta. Example, with
    // deltas newest-first [+5, -3, +10] and an oldest balance of 10: out[2]=10, out[1]=7,
    // out[0]=12.
    for (i in list.size - 2 downTo 0) {     // 倒序重算下标 i 的 balance
        bal += list[i].delta
        out[i] = list[i].copy(balance = bal)
    }
    // 最新一条余额与当前币余额对齐
    val diff = authoritative - out[0]!!.balance
    // Differences under 0.005 are treated as rounding noise, so no shift is applied.
    return if (kotlin.math.abs(diff) < 0.005) {
        out.map { it!! }                    // 原样返回重算后的余额链
    } else {
        // Moves the whole chain by the same amount, so the gaps between rows still match each
        // delta. Example: with snowCoin 15 and out[0]=12, diff=3 gives 15, 10, 13.
        out.map { it!!.copy(balance = it.balance + diff) }  // 整列表 +diff 平移
    }
}

/**
 * Holds the selected filter index as local Compose state. All entry data comes from AppStore on
 * each recomposition.
 */
@Composable
fun CoinScreen(onBack: () -> Unit) {
    // 选中的筛选下标（与 kinds 索引一一对应）
    var activeFilter by remember { mutableIntStateOf(0) }
    // filters and kinds are matched by index, so reordering one without the other breaks the
    // chip-to-kind mapping.
    val filters = listOf("全部", "训练", "签到", "任务")
    // 语义键映射（与下标对齐：0全部/1训练/2签到/3任务）
    val kinds = listOf("", "train", "sign", "task")
    val all = AppStore.coinLogs
    // 余额对齐：依赖 AppStore.coinLogs（size 触发）+ AppStore.user.snowCoin
    val snowCoin = AppStore.user.snowCoin
    // Reconciliation is recomputed only when the entry count or the coin value changes. It works
    // on a copied snapshot of the store list.
    val reconciled = remember(all.size, snowCoin) {
        reconcileBalances(all.toList(), snowCoin)
    }
    val list = remember(activeFilter, reconciled) {
        // Index 0 skips the kind filter entirely. Other indexes keep only entries whose kind
        // equals kinds[index].
        if (activeFilter == 0) reconciled else reconciled.filter { it.kind == kinds[activeFilter] }
    }
    // The totals cover every entry, whatever filter is selected. Entries with a delta of zero
    // count toward neither total.
    val incomeTotal = remember(all.size) { all.filter { it.delta > 0 }.sumOf { it.delta } }
    // Spending is summed as a positive magnitude, and the text below adds the minus sign.
    val spendTotal = remember(all.size) { all.filter { it.delta < 0 }.sumOf { -it.delta } }
    Column(Modifier.fillMaxSize().fxPageBg()) {
        FxTopBar("雪花币明细", onBack)
        LazyColumn(Modifier.weight(1f)) {
            item {
                Column(
                    Modifier.fillMaxWidth().padding(12.dp)
                        .clip(RoundedCornerShape(16.dp)).background(FxColors.card)
                        .padding(16.dp),
                ) {
                    // The header shows the live coin value, which reconciliation has already made
                    // equal to the first row's displayed balance.
                    Text(
                        FxFormat.money(AppStore.user.snowCoin),
                        color = FxColors.text, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("收入 +${FxFormat.money(incomeTotal)}", color = FxColors.up, fontSize = 12.sp)
                        Spacer(Modifier.width(12.dp))
                        Text("支出 -${FxFormat.money(spendTotal)}", color = FxColors.down, fontSize = 12.sp)
                        Spacer(Modifier.width(12.dp))
                        // The count is for all entries, not just the filtered ones.
                        Text("共 ${all.size} 条", color = FxColors.textGhost, fontSize = 12.sp)
                    }
                }
            }
            item {
                LazyRow(
                    Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // Each chip's index is both its label position and the value written to
                    // activeFilter. Clicking a chip recomposes the screen and refilters the list.
                    items(filters.size) { i ->
                        FilterChip(
                            selected = activeFilter == i,
                            onClick = { activeFilter = i },
                            label = { Text(filters[i], fontSize = 12.sp) },
                            shape = CircleShape,
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = FxColors.card,
                                labelColor = FxColors.textSub,
                                selectedContainerColor = FxColors.frost,
                                selectedLabelColor = Color.White,
                            ),
                            border = FilterChipDefaults.filterChipBorder(
                                enabled = true,
                                selected = activeFilter == i,
                                borderColor = FxColors.edge, selectedBorderColor = FxColors.frost,
                                borderWidth = 1.dp, selectedBorderWidth = 1.dp,
                            ),
                        )
                    }
                }
            }
            // The empty state appears whenever the filtered list has no entries, including when
            // there are no entries at all.
            if (list.isEmpty()) {
                item {
                    Box(
                        Modifier.fillMaxWidth().padding(vertical = 34.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text("暂无该类来源的流水", color = FxColors.textGhost, fontSize = 12.sp) }
                }
            } else {
                // Rows show the reconciled balance, not the one stored on each entry.
                items(list) { it -> CoinRow(it) }
            }
            item {
                Text(
                    "本地模式只保存最近 50 条明细", textAlign = TextAlign.Center,
                    color = FxColors.textGhost, fontSize = 10.sp,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp, horizontal = 12.dp),
                )
            }
        }
    }
}

@Composable
private fun CoinRow(l: CoinLog) {
    // A delta of zero counts as income, so it gets the up color and a "+" prefix.
    val up = l.delta >= 0
    // kind → 颜色/图标/标签
    val accent = when (l.kind) {
        "task" -> FxColors.gold
        "sign" -> FxColors.frost
        else -> FxColors.up
    }
    // Any kind other than "task" or "sign" falls into the training style, for both the tag and the
    // accent color.
    val tag = when (l.kind) {
        "task" -> "任"; "sign" -> "签"; else -> "训"
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp)).background(FxColors.card)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // kind 图标 34dp 圆底色
        Box(
            Modifier.size(34.dp).clip(CircleShape).background(
                accent.copy(
                    alpha = when (l.kind) {
                        "sign" -> 0.12f
                        "task" -> 0.15f
                        else -> 0.1f
                    },
                ),
            ),
            contentAlignment = Alignment.Center,
        ) {
            // Task tags use the deeper gold for text contrast. The other kinds reuse the accent
            // color.
            Text(
                tag,
                color = if (l.kind == "task") FxColors.goldDeep else accent,
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(l.title, color = FxColors.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(3.dp))
            Text(FxFormat.shortTime(l.time), color = FxColors.textGhost, fontSize = 10.sp)
        }
        // Only non-negative amounts get an explicit "+". Negative deltas are passed to
        // FxFormat.money unchanged.
        Column(horizontalAlignment = Alignment.End) {
            // 收入 up 色 / 支出 down 色，加粗
            Text(
                (if (up) "+" else "") + FxFormat.money(l.delta),
                color = if (up) FxColors.up else FxColors.down,
                fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(3.dp))
            // This is the display-only balance from reconcileBalances.
            Text("余额 ${FxFormat.money(l.balance)}", color = FxColors.textGhost, fontSize = 10.sp)
        }
    }
}
