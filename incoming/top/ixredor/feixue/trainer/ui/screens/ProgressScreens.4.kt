/*
 * Draws the daily activity page: a sign-in card with a seven-slot cycle, a list of daily tasks and
 * a static rules card, followed by a pop-up message. Each composition reads sign-in state and
 * today's counts straight from AppStore, FxWorkbooks and WorkbookStore. Sign-in and task callbacks
 * then update two pieces of local state. Bumping refresh and setting tip trigger a recomposition,
 * which re-reads those stores. A non-null tip opens the dialog.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.core.FxWorkbooks
import top.ixredor.feixue.trainer.core.WorkbookStore
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.ui.components.FxTopBar
import top.ixredor.feixue.trainer.ui.components.RefSectionHeader
import top.ixredor.feixue.trainer.ui.components.fxPageBg
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

// 「活动与任务」：每日签到（第N天得 N×100 雪花币，7 天一轮循环）+ 每日任务进度 + 规则说明。
@Composable
fun TaskScreen(onBack: () -> Unit) {
    // refresh carries no meaning of its own. It is read where it is passed to TaskRow, so
    // incrementing it makes this screen recompose and re-query the stores after a reward is
    // claimed.
    var refresh by remember { mutableIntStateOf(0) }
    // tip holds the message for the pop-up. Null means no dialog is shown.
    var tip by remember { mutableStateOf<String?>(null) }
    val signedToday = AppStore.signedToday()
    val streak = AppStore.signStreak()

    // 任务进度按当日数据统计
    val todayStart = remember { todayStartMillis() }
    // Training records are matched by equality between their time field and FxFormat.today().
    // Notes and PK records are instead compared against the millisecond boundary above.
    val trainRounds = AppStore.records.count { it.time == FxFormat.today() }
    val noteToday = AppStore.notes.count { it.createdAt >= todayStart }
    val pkToday = AppStore.pkRecords.count { it.createdAt >= todayStart }
    // This is a sum of the correct-answer set sizes over every workbook in FxWorkbooks.all. There
    // is no date filter, unlike the other three counts.
    val wbRight = FxWorkbooks.all.sumOf { WorkbookStore.correctOf(it.id).size }

    // Both training tasks get the same trainRounds value. That single count drives both the
    // 1-round and 3-round goals.
    val tasks = listOf(
        DailyTask("t_train_1", "训练", "完成 1 局模拟训练", "任意模式完成一局并结算", 1, 200, trainRounds),
        DailyTask("t_train_3", "训练", "完成 3 局模拟训练", "稳住节奏，多练几局", 3, 500, trainRounds),
        DailyTask("t_wb", "练习", "练习册答对 1 题", "K 线练习册四选一闯关", 1, 150, wbRight),
        DailyTask("t_note", "复盘", "写 1 篇复盘笔记", "记录今天的得失", 1, 300, noteToday),
        DailyTask("t_pk", "对战", "完成 1 次 PK 对局", "与对手同场竞技", 1, 300, pkToday)
    )

    Column(Modifier.fillMaxSize().fxPageBg()) {
        FxTopBar("活动与任务", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
        ) {
            // ===== 每日签到 =====
            Column(
                Modifier
                    .padding(horizontal = 12.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(FxLayout.cardCorner))
                    .background(FxColors.card)
                    .padding(14.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("每日签到", color = FxColors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(3.dp))
                        Text(
                            if (streak > 0) "已连续签到 $streak 天" else "签到领雪花币，连签 7 天额外得重置卡",
                            color = FxColors.textFaint, fontSize = 11.sp
                        )
                    }
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (signedToday) FxColors.cardHi else FxColors.frost)
                            .clickable(!signedToday) {
                                val got = AppStore.signIn()
                                // A non-positive return from signIn produces neither a message nor
                                // a refresh, so the card stays as it was.
                                if (got > 0) {
                                    tip = "签到成功，获得 $got 雪花币"
                                    refresh++
                                }
                            }
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                    ) {
                        Text(
                            if (signedToday) "已签到" else "签到",
                            color = if (signedToday) FxColors.textFaint else Color.White,
                            fontSize = 13.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                // 7 天日历：第N天显示 N×100，第7天标为重置卡
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // This maps the streak onto the slots 1 to 7. Signed with streak 8 gives (7 %
                    // 7) + 1 = 1, and signed with streak 7 gives 7. Unsigned with streak 7 gives
                    // 0, so the cycle starts over at slot 1. Signed with streak 0 gives -1 % 7 + 1
                    // = 0, so no slot is filled.
                    val currentDay = if (signedToday) ((streak - 1) % 7) + 1 else streak % 7
                    for (d in 1..7) {
                        // Slots up to currentDay count as done and show a tick instead of the
                        // amount.
                        val filled = d <= currentDay
                        // Only the slot right after the last filled one is highlighted, and only
                        // before today's sign-in. Unsigned with streak 3 highlights day 4.
                        val isToday = !signedToday && d == currentDay + 1
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(
                                Modifier
                                    .size(26.dp)
                                    .clip(CircleShape)
                                    .background(
                                        when {
                                            filled -> FxColors.frost
                                            isToday -> FxColors.frost.copy(alpha = 0.12f)
                                            else -> FxColors.cardHi
                                        }
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    if (filled) "✓" else "${d * 100}",
                                    color = if (filled) Color.White else if (isToday) FxColors.frost else FxColors.textGhost,
                                    fontSize = 9.sp, fontWeight = FontWeight.Bold
                                )
                            }
                            Spacer(Modifier.height(4.dp))
                            Text(
                                if (d == 7) "重置卡" else "第${d}天",
                                color = if (filled || isToday) FxColors.textDim else FxColors.textGhost,
                                fontSize = 9.sp
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            RefSectionHeader("每日任务")

            // ===== 每日任务列表 =====
            Column(Modifier.padding(horizontal = 12.dp)) {
                // Each row gets the shared refresh counter. Its callback reuses the same path as
                // sign-in: show the message, then bump refresh so the counts are read again.
                tasks.forEach { t ->
                    TaskRow(t, refresh) { msg ->
                        tip = msg
                        refresh++
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }

            Spacer(Modifier.height(6.dp))
            RefSectionHeader("规则说明")
            Column(
                Modifier
                    .padding(horizontal = 12.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(FxColors.card)
                    .padding(14.dp)
            ) {
                // These rule lines are fixed text. Nothing here checks them against what AppStore
                // or TaskRow actually do.
                listOf(
                    "签到奖励：第 N 天得 N×100 雪花币，7 天一轮循环。",
                    "连签满 7 天额外获得 1 张雪花重置卡。",
                    "每日任务在 0 点重置，进度按当天真实数据统计。",
                    "奖励直接计入账户，可在「我的」查看雪花币余额。"
                ).forEachIndexed { i, s ->
                    if (i > 0) Spacer(Modifier.height(7.dp))
                    Text("· $s", color = FxColors.textDim, fontSize = 12.sp, lineHeight = 18.sp)
                }
            }

            Spacer(Modifier.height(20.dp))
        }
    }

    // The dialog stays open while tip is non-null. Both dismissing it and pressing the button
    // clear tip, which removes it on the next recomposition.
    tip?.let { msg ->
        AlertDialog(
            onDismissRequest = { tip = null },
            confirmButton = { TextButton(onClick = { tip = null }) { Text("好的") } },
            title = { Text("提示", color = FxColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold) },
            text = { Text(msg, color = FxColors.textDim, fontSize = 13.sp) },
            containerColor = FxColors.sheetBg
        )
    }
}
