package top.ixredor.feixue.trainer.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SportsMartialArts
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import top.ixredor.feixue.trainer.data.RankLevel

@Composable
fun LevelDialog(current: RankLevel, onDismiss: () -> Unit) {
    val pagerState = rememberPagerState(initialPage = current.ordinal, pageCount = { RankLevel.entries.size })
    // 随滑动实时切换背景
    val viewingLevel = RankLevel.entries[pagerState.currentPage]

    val scaleAnim = remember { Animatable(0.92f) }
    val alphaAnim = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        scaleAnim.let { a -> launch { a.animateTo(1f, spring(0.65f, Spring.StiffnessMedium)) } }
        alphaAnim.let { a -> launch { a.animateTo(1f, tween(220)) } }
    }
    val bgT = rememberInfiniteTransition("dlgBg")
    val bgPulse by bgT.animateFloat(0f, 1f, infiniteRepeatable(tween(4500, easing = FastOutSlowInEasing), RepeatMode.Reverse), "bgPulse")

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .fillMaxHeight(0.85f)
                .clip(RoundedCornerShape(28.dp))
                .background(
                    Brush.verticalGradient(
                        0.00f to lerp(viewingLevel.main, viewingLevel.dark, 0.18f).let { lerp(it, viewingLevel.gem, 0.45f + bgPulse*0.20f) },
                        0.42f to viewingLevel.dark,
                        1.00f to lerp(viewingLevel.dark, Color.Black, 0.40f)
                    )
                )
                .drawBehind {
                    val cx = size.width / 2f; val cy = size.height * 0.24f
                    val r = size.minDimension * 0.58f
                    drawCircle(
                        Brush.radialGradient(listOf(viewingLevel.main.copy(alpha = 0.48f + bgPulse*0.20f), Color.Transparent), Offset(cx, cy), r),
                        radius = r, center = Offset(cx, cy)
                    )
                }
                .padding(20.dp)
                .graphicsLayer {
                    scaleX = scaleAnim.value; scaleY = scaleAnim.value
                    alpha = alphaAnim.value
                }
        ) {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null, tint = Color.White) }
                }

                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.weight(1f)
                ) { page ->
                    val pLevel = RankLevel.entries[page]
                    Column(
                        Modifier.fillMaxSize().padding(horizontal = 14.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spacer(Modifier.height(14.dp))

                        // LvN 名牌
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(20.dp))
                                .background(
                                    Brush.linearGradient(listOf(
                                        pLevel.gem.copy(alpha = 0.42f),
                                        pLevel.gem.copy(alpha = 0.14f)
                                    ))
                                )
                                .padding(horizontal = 18.dp, vertical = 8.dp)
                        ) {
                            Text("Lv${pLevel.lv}", color = pLevel.main, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                        }

                        Spacer(Modifier.height(14.dp))

                        // 等级进度线（当前等级前后各一个）
                        LevelProgressLine(pLevel)

                        Spacer(Modifier.height(14.dp))

                        // 曲名 + 难度
                        Text(pLevel.songName, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            repeat(pLevel.stars) { StarSmall() }
                        }

                        Spacer(Modifier.height(20.dp))

                        // 指导老师
                        GlassCard(Modifier.fillMaxWidth().padding(horizontal = 0.dp)) {
                            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("指导老师", color = Color.White, style = MaterialTheme.typography.labelMedium)
                                Spacer(Modifier.height(10.dp))
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    Box(Modifier.size(48.dp).clip(CircleShape).background(pLevel.gem.copy(alpha = 0.30f)), contentAlignment = Alignment.Center) {
                                        Icon(Icons.Filled.SportsMartialArts, null, tint = Color.White, modifier = Modifier.size(24.dp))
                                    }
                                    Spacer(Modifier.width(12.dp))
                                    Column(Modifier.fillMaxWidth()) {
                                        Text(pLevel.coach, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                                        Spacer(Modifier.height(2.dp))
                                        Text(pLevel.coachTitle, color = Color.White, style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                        }

                        Spacer(Modifier.height(14.dp))
                    }
                }
                // 页面指示点
                Spacer(Modifier.height(16.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    RankLevel.entries.indices.forEach { i ->
                        val sel = pagerState.currentPage == i
                        Box(Modifier
                            .padding(horizontal = 4.dp)
                            .size(if (sel) 9.dp else 6.dp)
                            .clip(CircleShape)
                            .background(if (sel) viewingLevel.gem else Color.White.copy(alpha = 0.35f))
                        )
                    }
                }
            }
        }
    }
}

// 等级进度线：当前等级 ± 1
@Composable
private fun LevelProgressLine(level: RankLevel) {
    val list = RankLevel.entries
    val i = level.ordinal
    val prev = list.getOrNull(i - 1)
    val next = list.getOrNull(i + 1)

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        prev?.let { LvNode("Lv${it.lv}", false, level); LineConnector() }
        LvNode("Lv${level.lv}", true, level)
        next?.let { LineConnector(); LvNode("Lv${it.lv}", false, level) }
    }
}

@Composable
private fun LvNode(label: String, isCurrent: Boolean, level: RankLevel) {
    Box(
        modifier = Modifier
            .size(if (isCurrent) 44.dp else 36.dp)
            .clip(CircleShape)
            .background(
                if (isCurrent) Brush.linearGradient(listOf(lerp(level.gem, Color.White, 0.25f), level.gem))
                else Brush.linearGradient(listOf(Color.White.copy(alpha = 0.18f), Color.White.copy(alpha = 0.10f)))
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(label,
            color = if (isCurrent) level.dark else Color.White.copy(alpha = 0.6f),
            fontSize = if (isCurrent) 14.sp else 12.sp,
            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal)
    }
}

@Composable
private fun LineConnector() { Box(Modifier.width(36.dp).height(2.dp).background(Color.White.copy(alpha = 0.30f))) }
