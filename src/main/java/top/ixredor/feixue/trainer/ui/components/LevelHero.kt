/*
 * Lays out the training home page's hero row: a 72.dp level badge on the left and, on the right, a
 * column with the title, a level line, the session count and the rank lines. The row only forwards
 * taps, and each element goes to one of three callbacks. The badge, title and level line call
 * onOpenLevel, the session count calls onOpenTrainData, and both rank lines call onOpenRank.
 */
package top.ixredor.feixue.trainer.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.data.RankLevel

/**
 * 训练首页大卡：段位徽章与称号（→ 段位页）、训练局数（→ 训练数据）、赛季榜与日榜名次（→ 排行榜）。
 * 日榜文字为空时不显示。
 */
@Composable
fun LevelHero(
    lv: Int,
    title: String,
    sessions: Int,
    totalRankText: String,
    dailyRankText: String,
    onOpenTrainData: () -> Unit,
    onOpenRank: () -> Unit,
    onOpenLevel: () -> Unit,
) {
    // lv is matched against each RankLevel's lv. With no match, the badge falls back to
    // SNOW_NOVICE, while the text below still shows the lv that was passed in.
    val level = RankLevel.entries.firstOrNull { it.lv == lv } ?: RankLevel.SNOW_NOVICE
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        LevelBadge(level, Modifier.clickable(onClick = onOpenLevel), size = 72.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(onClick = onOpenLevel),
            )
            Spacer(Modifier.height(2.dp))
            // The colour's top byte is alpha. 0xB3 (about 70%) dims the level and daily lines
            // compared with the 0xF2 (about 95%) used for the session count and season rank.
            Text("Lv.$lv 段位 ›", color = Color(0xB3FFFFFF), fontSize = 11.sp, modifier = Modifier.clickable(onClick = onOpenLevel))
            Spacer(Modifier.height(10.dp))
            Text("已训练 $sessions 局 ›", color = Color(0xF2FFFFFF), fontSize = 12.sp, modifier = Modifier.clickable(onClick = onOpenTrainData))
            Spacer(Modifier.height(4.dp))
            Text("赛季榜 $totalRankText ›", color = Color(0xF2FFFFFF), fontSize = 12.sp, modifier = Modifier.clickable(onClick = onOpenRank))
            // The daily text is shown exactly as given, with no prefix or arrow, and it disappears
            // when blank.
            if (dailyRankText.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(dailyRankText, color = Color(0xB3FFFFFF), fontSize = 12.sp, modifier = Modifier.clickable(onClick = onOpenRank))
            }
        }
    }
}
