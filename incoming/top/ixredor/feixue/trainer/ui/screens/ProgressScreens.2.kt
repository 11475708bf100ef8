/*
 * Renders a season statistics page from the shared AppStore user and training records. Records are
 * bucketed by the first seven characters of their time string, and today's key from
 * FxFormat.today() is cut the same way. That key picks out the current season for a summary card.
 * The whole grouped list, newest key first, feeds the history section below. All figures are
 * recomputed from the records on composition; nothing is written back to the store.
 */
package top.ixredor.feixue.trainer.ui.screens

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.ui.theme.FxColors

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
                    SeasonCol("赛季胜率", FxFormat.pctPlain(winRate, 0), Modifier.weight(1f), highlight = true)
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
