/*
 * Provides two review subpages, a strategy library and a note list for one note type, both editing
 * records held in AppStore. Each list screen keeps the record being edited in local state; while
 * that state is non-null, the screen returns its editor instead of the list, and the editor's done
 * callback clears it. The editors copy the record's fields into their own state and decide once,
 * by looking for its id in AppStore, whether the record is new. They write back only on save.
 * PillsRow and the option lists below feed the single-choice fields.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.MockData
import top.ixredor.feixue.trainer.data.NoteItem
import top.ixredor.feixue.trainer.data.Strategy
import top.ixredor.feixue.trainer.ui.components.FxCard
import top.ixredor.feixue.trainer.ui.components.FxEmpty
import top.ixredor.feixue.trainer.ui.components.FxPills
import top.ixredor.feixue.trainer.ui.components.FxPrimaryButton
import top.ixredor.feixue.trainer.ui.components.FxTag
import top.ixredor.feixue.trainer.ui.theme.FxColors

/* 复盘 tab 的二级页：策略库（key strategy）与笔记（key note，arg 为笔记类型）。 */

private val STRATEGY_MARKETS = listOf("不限") + MockData.markets
private val STRATEGY_PERIODS = listOf("短线", "中线", "长线")
/**
 * The order matches buyConds, sellConds, holdConds and idleConds wherever the four lists are
 * indexed below. Reordering the labels would attach them to the wrong conditions.
 */
private val COND_LABELS = listOf("买入", "卖出", "持有", "观望")
private val NOTE_POSITIONS = listOf("空仓", "轻仓", "半仓", "重仓", "满仓")
private val NOTE_EMOTIONS = listOf("平静", "自信", "犹豫", "焦虑", "贪婪", "恐惧")

/** 策略库：列表 + 新建 / 编辑 / 删除（AppStore.add/update/removeStrategy）。 */
@Composable
fun StrategyScreen(onBack: () -> Unit) {
    var editing by remember { mutableStateOf<Strategy?>(null) }
    // While editing is set, the editor replaces the whole page and the return skips the list; its
    // callback clears editing to come back.
    editing?.let { StrategyEditor(it) { editing = null }; return }
    SubPage("策略库", onBack) {
        // Hands the editor a Strategy with an empty name, which the editor treats as new when its
        // id is not found in AppStore.
        item { FxPrimaryButton("＋ 新建策略", onClick = { editing = Strategy(name = "") }) }
        if (AppStore.strategies.isEmpty()) item {
            FxEmpty("🗂️", "还没有策略", "把买入、卖出、持有、观望四类条件写下来，训练时对照执行")
        }
        items(AppStore.strategies) { s ->
            FxCard(padding = 14) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(s.name, color = FxColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    FxTag(s.market, FxColors.frost)
                    Spacer(Modifier.width(4.dp))
                    FxTag(s.period, FxColors.gold)
                    Spacer(Modifier.weight(1f))
                    Text("编辑", color = FxColors.frost, fontSize = 11.sp, modifier = Modifier.clickable { editing = s })
                    Spacer(Modifier.width(10.dp))
                    // Removes the strategy by id directly from its row.
                    Text("删除", color = FxColors.up, fontSize = 11.sp, modifier = Modifier.clickable { AppStore.removeStrategy(s.id) })
                }
                if (s.desc.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(s.desc, color = FxColors.textDim, fontSize = 12.sp)
                }
                // Each non-empty list becomes one line, labelled by its index into COND_LABELS and
                // joined with full-width semicolons.
                listOf(s.buyConds, s.sellConds, s.holdConds, s.idleConds).forEachIndexed { i, conds ->
                    if (conds.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        Text("${COND_LABELS[i]}：${conds.joinToString("；")}", color = FxColors.textFaint, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/** 新建或编辑一条策略；四类条件每行一条。 */
@Composable
private fun StrategyEditor(s: Strategy, onDone: () -> Unit) {
    // Remembered, so the check runs once and does not flip while the editor stays open.
    val isNew = remember { AppStore.strategies.none { it.id == s.id } }
    var name by remember { mutableStateOf(s.name) }
    var desc by remember { mutableStateOf(s.desc) }
    var market by remember { mutableStateOf(s.market) }
    var period by remember { mutableStateOf(s.period) }
    // One text per condition kind, each list joined with newlines so every condition sits on its
    // own line in the field.
    val conds = remember {
        mutableStateListOf(*listOf(s.buyConds, s.sellConds, s.holdConds, s.idleConds).map { it.joinToString("\n") }.toTypedArray())
    }
    SubPage(if (isNew) "新建策略" else "编辑策略", onDone) {
        item {
            FxCard(padding = 14) {
                PageField("策略名称", name) { name = it }
                PageField("策略说明", desc) { desc = it }
                PillsRow("市场", STRATEGY_MARKETS, market) { market = it }
                PillsRow("周期", STRATEGY_PERIODS, period) { period = it }
                COND_LABELS.forEachIndexed { i, label -> PageField("${label}条件（每行一条）", conds[i], 2) { conds[i] = it } }
                Spacer(Modifier.height(10.dp))
                // Save stays disabled for a blank name. On save each condition field is split into
                // lines, trimmed and stripped of empty lines, so " A\n\n B " saves as [A, B]. Name
                // and description are trimmed; market and period are kept as picked.
                FxPrimaryButton("保存", enabled = name.isNotBlank(), onClick = {
                    val c = conds.map { t -> t.lines().map { it.trim() }.filter { it.isNotEmpty() } }
                    val out = s.copy(name = name.trim(), desc = desc.trim(), market = market, period = period,
                        buyConds = c[0], sellConds = c[1], holdConds = c[2], idleConds = c[3])
                    if (isNew) AppStore.addStrategy(out) else AppStore.updateStrategy(out)
                    onDone()
                })
            }
        }
    }
}

/** 某一类笔记（[type]）：列表 + 新建 / 编辑 / 删除；卡片见 [NoteCardContent]。 */
@Composable
fun NoteScreen(type: String, onBack: () -> Unit) {
    var editing by remember { mutableStateOf<NoteItem?>(null) }
    editing?.let { NoteEditor(it) { editing = null }; return }
    // Filtered on every recomposition, keeping only notes whose type equals this page's type.
    val list = AppStore.notes.filter { it.type == type }
    SubPage(type, onBack) {
        // The new note carries this page's type, so after saving it appears in this same list.
        item { FxPrimaryButton("＋ 写一篇", onClick = { editing = NoteItem(type = type, title = "") }) }
        if (list.isEmpty()) item { FxEmpty("🗒️", "还没有「$type」", "记录当下的判断、仓位与情绪，复盘时回看") }
        items(list) { n -> FxCard(cornerDp = 14) { NoteCardContent(n) { editing = n }(this) } }
    }
}

/**
 * 新建或编辑一篇笔记。AppStore 没有单独的更新方法：编辑保存为按 id 删除后重新加入（同 id、同创建时间），
 * 所以改过的笔记排到最前。
 */
@Composable
private fun NoteEditor(n: NoteItem, onDone: () -> Unit) {
    // Decided once on entry; it sets the page title and whether save removes the old entry first.
    val isNew = remember { AppStore.notes.none { it.id == n.id } }
    var title by remember { mutableStateOf(n.title) }
    var symbol by remember { mutableStateOf(n.symbol) }
    var position by remember { mutableStateOf(n.position) }
    var emotion by remember { mutableStateOf(n.emotion) }
    var content by remember { mutableStateOf(n.content) }
    SubPage(if (isNew) "写${n.type}" else "编辑${n.type}", onDone) {
        item {
            FxCard(padding = 14) {
                PageField("标题", title) { title = it }
                PageField("标的（选填）", symbol) { symbol = it }
                PillsRow("仓位", NOTE_POSITIONS, position) { position = it }
                PillsRow("情绪", NOTE_EMOTIONS, emotion) { emotion = it }
                PageField("正文", content, 5) { content = it }
                Spacer(Modifier.height(10.dp))
                // Disabled for a blank title; only the three text fields are trimmed, while
                // position and emotion are stored as picked.
                FxPrimaryButton("保存", enabled = title.isNotBlank(), onClick = {
                    if (!isNew) AppStore.removeNote(n.id)
                    AppStore.addNote(n.copy(title = title.trim(), symbol = symbol.trim(), position = position,
                        emotion = emotion, content = content.trim()))
                    onDone()
                })
            }
        }
    }
}

/** 带小标题的单选药丸。 */
@Composable
private fun PillsRow(label: String, options: List<String>, value: String, onPick: (String) -> Unit) {
    Spacer(Modifier.height(8.dp))
    Text(label, color = FxColors.textFaint, fontSize = 11.sp)
    Spacer(Modifier.height(4.dp))
    // A value missing from options gives index -1, which coerceAtLeast(0) shows as the first pill.
    // The stored value stays unchanged until a pill is tapped.
    FxPills(options, options.indexOf(value).coerceAtLeast(0)) { onPick(options[it]) }
}
