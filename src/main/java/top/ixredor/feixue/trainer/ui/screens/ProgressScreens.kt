/*
 * Renders the rank detail screen: a full-screen tier background, a winged medal with the level
 * title, and a scrolling sheet with the level's range, description and a list of every rank. The
 * one piece of state, previewLv, starts at the user's real level and changes when a row in the
 * list is tapped. Everything in the screen then resolves from previewLv, through the matching
 * RankLevel and the index from FxColors.levelIndex, to the images and texts shown. Only the header
 * text and the "当前" tag read the real level. The private helper returns the start of today as
 * epoch milliseconds.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import kotlin.ranges.coerceAtMost
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.core.FxWorkbooks
import top.ixredor.feixue.trainer.core.WorkbookStore
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.RankLevel
import top.ixredor.feixue.trainer.ui.components.ContentSheet
import top.ixredor.feixue.trainer.ui.components.FxTopBar
import top.ixredor.feixue.trainer.ui.components.RefSectionHeader
import top.ixredor.feixue.trainer.ui.components.fxPageBg
import top.ixredor.feixue.trainer.ui.components.gradeBgRes
import top.ixredor.feixue.trainer.ui.components.medalLeftRes
import top.ixredor.feixue.trainer.ui.components.medalRes
import top.ixredor.feixue.trainer.ui.components.medalRightRes
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

/**
 * Returns local midnight of the current day in the default time zone, for example 15:42:07.123
 * becomes 00:00:00.000 on the same date.
 */
private fun todayStartMillis(): Long {
    val c = Calendar.getInstance()
    // HOUR_OF_DAY is the 24-hour field, so setting it to 0 always means midnight whether the time
    // was AM or PM.
    c.set(Calendar.HOUR_OF_DAY, 0)
    c.set(Calendar.MINUTE, 0)
    c.set(Calendar.SECOND, 0)
    c.set(Calendar.MILLISECOND, 0)
    return c.timeInMillis
}

// ============================================================
// 段位详情
// ============================================================
@Composable
fun LevelScreen(onBack: () -> Unit) {
    // Reads the user once per composition; curLv is the real level and never changes when a row is
    // tapped.
    val u = AppStore.user
    val curLv = u.level.lv
    // 默认展示当前我的段位；点击下方段位表可切换预览（仅切换徽章，不真实改变段位）
    var previewLv by remember { mutableIntStateOf(curLv) }
    // Resolves the previewed level by matching lv. If no RankLevel has that lv, it falls back to
    // the user's real level, so cur is never null.
    val cur = RankLevel.values().firstOrNull { it.lv == previewLv } ?: u.level
    // One index drives every tier image below (background, wings, medal, large badge), so they all
    // switch together when the preview changes.
    val idx = FxColors.levelIndex(cur.lv)

    // Children stack in order: the background image, then the glow, then the content column drawn
    // over both.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // 全屏档位渐变背景
        Image(
            painter = painterResource(gradeBgRes(idx)),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // 顶部辅助光晕
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .background(
                    Brush.radialGradient(
                        listOf(Color(0x33FFFFFF), Color.Transparent),
                        center = Offset(x = 360f, y = -40f), radius = 620f
                    )
                )
        )

        // The header row and the 276dp medal area have fixed heights, and the sheet's weight(1f)
        // gives it whatever height remains.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // 顶栏透明
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // clip comes before background and clickable, so both the tinted fill and the
                // press ripple follow the 32dp circle.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.12f))
                        .clickable { onBack() },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("‹", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(8.dp))
                Text("段位", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // The weighted spacer takes the free width and pushes the current-level label to
                // the right edge.
                Spacer(Modifier.weight(1f))
                // Shows the real level's title, not the previewed one, so it stays fixed while
                // rows are tapped.
                Text("当前 ${u.level.title}", color = Color(0xCCFFFFFF), fontSize = 11.sp)
            }

            // ══════ 徽章展示区：左右翼 + 中央 medal，配光晕底座 + 称号 ribbon ══════
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(276.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // 左翼 + 右翼
                Row(
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The two 143dp wings and the 24dp gap form a 310dp row centered at the top.
                    // The 200dp medal, centered over them at top 52dp, covers the gap and overlaps
                    // each wing by (200 − 24) / 2 = 88dp.
                    Image(
                        painterResource(medalLeftRes(idx)),
                        null,
                        modifier = Modifier.size(143.dp, 140.dp),
                    )
                    // The medal spans 52dp to 192dp (52 + 140). The glow base at 196dp sits just
                    // below it, and the title at 224dp still fits inside the 276dp box.
                    Spacer(Modifier.width(24.dp))
                    // The right wing uses the same size as the left so the row stays symmetric
                    // around the medal.
                    Image(
                        painterResource(medalRightRes(idx)),
                        null,
                        modifier = Modifier.size(143.dp, 140.dp),
                    )
                }
                // 主 medal（中央 200*140）
                Image(
                    painterResource(medalRes(idx)),
                    null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 52.dp)
                        .size(200.dp, 140.dp),
                )
                // 底座光晕（径向渐变）
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 196.dp)
                        .size(80.dp, 14.dp)
                        .background(Brush.radialGradient(listOf(Color(0xAAFFE9A8), Color.Transparent))),
                )
                // 称号 ribbon
                Text(
                    "✦ ${cur.title} ✦",
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 224.dp),
                    color = Color(0xFFF3E6C4),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // The sheet is filled with the scrolling details and takes the leftover height of the
            // column.
            ContentSheet(Modifier.weight(1f)) {
                // fillMaxSize is applied before verticalScroll, so the viewport matches the sheet
                // while the content may grow taller and scroll. Padding comes after the scroll, so
                // it scrolls along with the content.
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 14.dp)
                ) {
                    // 当前段位说明
                    Text("说明：", color = FxColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    // The range text comes from cur, so it shows the previewed level's range.
                    Text("当前区间：${cur.rangeText}", color = FxColors.textDim, fontSize = 12.sp, lineHeight = 18.sp)
                    Spacer(Modifier.height(4.dp))
                    // The description also follows the preview.
                    Text(cur.desc, color = FxColors.textDim, fontSize = 12.sp, lineHeight = 18.sp)

                    // The large badge below repeats the tier background and medal at a bigger
                    // size, clipped to the card corner radius.
                    Spacer(Modifier.height(14.dp))
                    // 大徽章：当前段位整张背景图 + 居中主图
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(168.dp)
                            .clip(RoundedCornerShape(FxLayout.cardCorner)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // 整图背景
                        Image(
                            painterResource(gradeBgRes(idx)),
                            null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                        // 居中主图
                        Image(
                            painterResource(medalRes(idx)),
                            null,
                            modifier = Modifier.align(Alignment.Center).size(248.dp, 130.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }

                    Spacer(Modifier.height(16.dp))
                    Text("段位进度", color = FxColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The rows themselves come from RankLevel.values(), listed in declaration
                    // order.
                    Text("共 7 档，按雪花币余额晋级；点击可预览", color = FxColors.textGhost, fontSize = 11.sp)
                    Spacer(Modifier.height(8.dp))
                    // Each tap writes previewLv, which recomposes the screen with the new cur, idx
                    // and highlight. The real level is never changed.
                    RankLevel.values().forEach { level ->
                        val isCur = level.lv == curLv
                        // isSel drives the row highlight and title color, and isCur drives the
                        // "当前" tag. Both point to the same row until another row is tapped.
                        val isSel = level.lv == previewLv
                        // clip precedes background and clickable, so the highlight and ripple get
                        // 10dp rounded corners. Padding follows clickable, so the whole padded row
                        // is tappable.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (isSel) Color(0xFFF1F6FF) else Color.Transparent)
                                .clickable { previewLv = level.lv }
                                .padding(horizontal = 8.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // Each row's icon uses its own level's index, so the icons do not
                            // change with the preview.
                            Image(painterResource(medalRes(FxColors.levelIndex(level.lv))), null, modifier = Modifier.size(34.dp))
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        level.title,
                                        color = if (isSel) FxColors.frost else FxColors.text,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    // The tag marks only the user's real level, whichever row is
                                    // selected.
                                    if (isCur) {
                                        Spacer(Modifier.width(6.dp))
                                        Box(
                                            Modifier
                                                .clip(RoundedCornerShape(4.dp))
                                                .background(FxColors.frost.copy(alpha = 0.12f))
                                                .padding(horizontal = 5.dp, vertical = 1.dp),
                                            contentAlignment = Alignment.TopStart,
                                        ) {
                                            Text("当前", color = FxColors.frost, fontSize = 9.sp)
                                        }
                                    }
                                }
                                Spacer(Modifier.height(2.dp))
                                // Each row shows that level's own range text.
                                Text(level.rangeText, color = FxColors.textFaint, fontSize = 11.sp)
                            }
                            // The trailing label shows the raw lv number of the level.
                            Text("Lv.${level.lv}", color = FxColors.textGhost, fontSize = 11.sp)
                        }
                    }
                    // Bottom spacing so the last row does not sit against the sheet's edge when
                    // scrolled to the end.
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }
}


/*
 * Renders a season statistics page from the shared AppStore user and training records. Records are
 * bucketed by the first seven characters of their time string, and today's key from
 * FxFormat.today() is cut the same way. That key picks out the current season for a summary card.
 * The whole grouped list, newest key first, feeds the history section below. All figures are
 * recomputed from the records on composition; nothing is written back to the store.
 */
// Season screen: header with back button, the player's profile and overall totals,
// the current month's season summary and the list of seasons grouped by month.
@Composable
fun SeasonScreen(onBack: () -> Unit) {
    val user = AppStore.user
    val records = AppStore.records
    // Grouping is remembered against the record count only, so it is rebuilt when records are
    // added or removed. A change that leaves the count the same reuses the earlier grouping.
    val grouped = remember(records.size) {
        // Sorting is a descending string comparison of the seven-character keys, so the order
        // matches time order only while every key has the same fixed-width layout.
        records.groupBy { it.time.take(7) }.toList().sortedByDescending { it.first }
    }
    val nowKey = FxFormat.today().take(7)
    // Falls back to an empty list when no record shares today's key, which drives the "not
    // started" text and the zero guards below.
    val curList = grouped.firstOrNull { it.first == nowKey }?.second ?: emptyList()

    // The outer column fills the screen, and only the weighted inner column scrolls, so the header
    // row stays pinned at the top.
    Column(Modifier.fillMaxSize().background(Color(0xFF060A30))) {

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The circular back button calls onBack directly; this screen keeps no navigation
            // state of its own.
            Box(Modifier.size(32.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.1f))
                .clickable { onBack() }, contentAlignment = Alignment.Center) {
                Text("‹", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(10.dp))
            Text("赛季数据", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        // weight(1f) gives this column all the height left under the header, which gives
        // verticalScroll a bounded viewport to scroll within.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {

            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(48.dp).clip(CircleShape)
                        .background(Brush.linearGradient(listOf(Color(0xFF7FB3D5), Color(0xFF5C7CE0)))),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar shows only the nickname's first character; an empty nickname
                    // leaves the circle blank rather than failing.
                    Text(user.nickname.take(1), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(user.nickname, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        // The gold VIP tag and its spacer are composed only when the user flag is
                        // set.
                        if (user.vip) {
                            Spacer(Modifier.width(6.dp))
                            Box(
                                Modifier.clip(RoundedCornerShape(3.dp)).background(Color(0xFF3A2E12))
                                    .padding(horizontal = 4.dp, vertical = 1.dp),
                                contentAlignment = Alignment.TopStart,
                            ) { Text("VIP", color = Color(0xFFFFD75E), fontSize = 8.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                    Spacer(Modifier.height(3.dp))
                    Text(user.motto, color = Color(0x99FFFFFF), fontSize = 11.sp)
                }
                Text("Lv.${user.level.lv}", color = Color(0xFF9FB8CC), fontSize = 12.sp)
            }

            Spacer(Modifier.height(10.dp))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(FxColors.card)
                    .padding(vertical = 12.dp)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // This row shows lifetime totals straight from the user object, independent of
                    // the per-record grouping.
                    SeasonCol("总场次", "${user.sessions}", Modifier.weight(1f))
                    SeasonCol("总胜率", FxFormat.pctPlain(user.openWinRate, 0), Modifier.weight(1f))
                    SeasonCol("总暴富次数", "${user.richTimes}", Modifier.weight(1f))
                    SeasonCol("总破产次数", "${user.bustTimes}", Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("当前赛季", color = Color(0xCCFFFFFF), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFF141A28)).padding(14.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("$nowKey 赛季", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    // The status text switches on whether any record falls in the current key,
                    // e.g. five matching records give "已进行 5 局".
                    Text(
                        if (curList.isEmpty()) "尚未开训" else "已进行 ${curList.size} 局",
                        color = Color(0x99FFFFFF), fontSize = 11.sp,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Kotlin's average() returns NaN for an empty list, so the empty case is
                    // mapped to 0.0 before formatting and colouring.
                    val avg = if (curList.isEmpty()) 0.0 else curList.map { it.returnPct }.average()
                    val sumProfit = curList.sumOf { it.coinDelta }
                    // Season win rate counts records whose openWinRate is at least 0.5. For
                    // example, 3 qualifying records out of 4 give 0.75.
                    val winRate = if (curList.isEmpty()) 0.0
                    else curList.count { it.openWinRate >= 0.5 }.toDouble() / curList.size
                    SeasonCol("赛季胜率", FxFormat.pctPlain(winRate, 0), Modifier.weight(1f), dim = true)
                    // A zero average takes the up colour, since the test is >= 0.
                    SeasonCol("平均收益", FxFormat.pct(avg), Modifier.weight(1f), true, if (avg >= 0) FxColors.up else FxColors.down)
                    // sumProfit is widened to Double only for the signed formatter; the colour
                    // test uses the summed value directly.
                    SeasonCol("累计盈亏", FxFormat.signed(sumProfit.toDouble()), Modifier.weight(1f), true, if (sumProfit >= 0) FxColors.up else FxColors.down)
                }
            }

            Spacer(Modifier.height(16.dp))
            Text("历史赛季", color = Color(0xCCFFFFFF), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The empty placeholder appears only when there are no records at all. The
            // current-season card above still renders with zeros in that case.
            if (grouped.isEmpty()) {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFF141A28))
                        .padding(vertical = 26.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("还没有赛季记录", color = Color(0x99FFFFFF), fontSize = 13.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("完成一局训练后这里会自动生成", color = Color(0x55FFFFFF), fontSize = 11.sp)
                }
            } else {
                // The current season also appears in this list, tagged as in progress, so its
                // figures show twice.
                for ((key, list) in grouped) {
                    // No empty guard is needed here, because groupBy never produces an empty
                    // bucket.
                    val avg = list.map { it.returnPct }.average()
                    val sumProfit = list.sumOf { it.coinDelta }
                    // The bottom padding is applied before clip and background, so it becomes a
                    // gap between cards. The later padding sits inside the coloured area.
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFF141A28))
                            .padding(horizontal = 12.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            // A row is marked as ongoing only when its key equals today's key
                            // exactly.
                            Text(if (key == nowKey) "$key（进行中）" else key,
                                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(3.dp))
                            Text("${list.size} 局 · 均收益 ${FxFormat.pct(avg)}",
                                color = Color(0x88FFFFFF), fontSize = 11.sp)
                        }
                        // The right-hand total uses the same sign rule as the summary card:
                        // negatives take the down colour, and zero and positives take the up
                        // colour.
                        Text(FxFormat.signed(sumProfit.toDouble()),
                            color = if (sumProfit >= 0) FxColors.up else FxColors.down,
                            fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // The trailing spacer keeps the last history card from sitting flush against the
            // bottom edge when scrolled to the end.
            Spacer(Modifier.height(20.dp))
        }
    }
}


// Draws a small caption above a larger bold value in a centred column.

@Composable
private fun SeasonCol(label: String, value: String, modifier: Modifier = Modifier, dim: Boolean = false, valueColor: Color? = null) {
    // Columns start at the top and centre their content, so several of these placed in a row line
    // up at their tops, each with its caption centred over its value.
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // When dim is set, the caption uses translucent white instead of the theme's faint colour;
        // maxLines = 1 keeps the caption to a single line.
        Text(label, color = if (dim) Color(0x88FFFFFF) else FxColors.textFaint, fontSize = 10.sp, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        // A given valueColor always wins; otherwise dim chooses plain white and the default is the
        // theme text colour, so dim = true with no valueColor draws white.
        Text(value, color = valueColor ?: (if (dim) Color.White else FxColors.text), fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}


/*
 * Draws the daily activity page: a sign-in card with a seven-slot cycle, a list of daily tasks and
 * a static rules card, followed by a pop-up message. Each composition reads sign-in state and
 * today's counts straight from AppStore, FxWorkbooks and WorkbookStore. Sign-in and task callbacks
 * then update two pieces of local state. Bumping refresh and setting tip trigger a recomposition,
 * which re-reads those stores. A non-null tip opens the dialog.
 */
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


/*
 * Shows one daily task as a card row and lets the user claim its coin reward once the task is
 * finished. TaskRow works out two flags. Done comes from the task's own progress and target, and
 * claimed comes from AppStore. Every colour and label, and whether the button responds, is chosen
 * from those two flags. A claim goes through AppStore.claimTaskReward, and onWin gets a
 * confirmation message only when that call returns true.
 */
// One daily task row: badge, title, description, reward, progress and claim button.
@Composable
private fun TaskRow(t: DailyTask, i: Int, onWin: (String) -> Unit) {
    // A task counts as done once progress reaches or passes target, so a progress of 7 against a
    // target of 5 is finished.
    val done = t.progress >= t.target
    // The claimed state is looked up in AppStore by task id, because DailyTask itself carries no
    // claim flag.
    val claimed = AppStore.taskClaimed(t.id)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(FxColors.card)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(58.dp).clip(RoundedCornerShape(10.dp)).background(FxColors.cardHi),
            contentAlignment = Alignment.Center
        ) {
            Text(
                t.badge,
                color = FxColors.frost,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                t.title,
                color = FxColors.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(3.dp))
            Text(t.desc, color = FxColors.textFaint, fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("奖励：", color = FxColors.textGhost, fontSize = 10.sp)
                Text(
                    "${t.coin} 雪花币",
                    color = FxColors.gold,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(8.dp))
                // Progress is capped at target for display, so 7 against a target of 5 shows as
                // 5/5, while done still uses the uncapped value.
                Text(
                    "进度 ${t.progress.coerceAtMost(t.target)}/${t.target}",
                    color = if (done) FxColors.up else FxColors.textGhost,
                    fontSize = 10.sp
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // Claim / claimed button
        val canClaim = done && !claimed
        Box(
            Modifier
                .clip(RoundedCornerShape(50))
                .background(
                    when {
                        // Claimed is checked before done because a claimed task is also done; this
                        // leaves the frost colour for the one state where a claim is possible.
                        claimed -> FxColors.cardHi
                        done -> FxColors.frost
                        else -> FxColors.cardHi
                    }
                )
                .clickable(enabled = canClaim) {
                    // The click only fires while canClaim is true, and the message goes to onWin
                    // only if AppStore accepts the claim, so a refused claim shows nothing.
                    if (AppStore.claimTaskReward(t.id, t.coin)) {
                        onWin("已领取 ${t.coin} 雪花币")
                    }
                }
                .padding(horizontal = 14.dp, vertical = 7.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The label uses the same claimed-then-done order as the background, and the text is
            // white only on the claimable frost button.
            Text(
                when {
                    claimed -> "已领取"
                    done -> "领取"
                    else -> "未完成"
                },
                color = if (done && !claimed) Color.White else FxColors.textFaint,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}


/*
 * Private setters write a value straight into a Compose state holder, so readers recompose; no
 * input is checked.
 */
// Setters for the state held by the level and task screens.

private fun setLevelState(state: MutableIntState, i: Int) = run { state.intValue = i }

private fun setTaskIntState(state: MutableIntState, i: Int) = run { state.intValue = i }

/**
 * Stores the string unchanged, empty included.
 */
private fun setTaskText(state: MutableState<String>, s: String) = run { state.value = s }
