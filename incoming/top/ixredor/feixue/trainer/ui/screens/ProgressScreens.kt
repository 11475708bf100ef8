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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.RankLevel
import top.ixredor.feixue.trainer.ui.components.ContentSheet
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
                    RankLevel.values().forEach { L ->
                        val isCur = L.lv == curLv
                        // isSel drives the row highlight and title color, and isCur drives the
                        // "当前" tag. Both point to the same row until another row is tapped.
                        val isSel = L.lv == previewLv
                        // clip precedes background and clickable, so the highlight and ripple get
                        // 10dp rounded corners. Padding follows clickable, so the whole padded row
                        // is tappable.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (isSel) Color(0xFFF1F6FF) else Color.Transparent)
                                .clickable { previewLv = L.lv }
                                .padding(horizontal = 8.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // Each row's icon uses its own level's index, so the icons do not
                            // change with the preview.
                            Image(painterResource(medalRes(FxColors.levelIndex(L.lv))), null, modifier = Modifier.size(34.dp))
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        L.title,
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
                                Text(L.rangeText, color = FxColors.textFaint, fontSize = 11.sp)
                            }
                            // The trailing label shows the raw lv number of the level.
                            Text("Lv.${L.lv}", color = FxColors.textGhost, fontSize = 11.sp)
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
