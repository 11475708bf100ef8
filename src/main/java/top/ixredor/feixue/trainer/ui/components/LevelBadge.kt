/*
 * Shows a rank badge image for a RankLevel with a looping scale pulse, and looks up rank artwork
 * by index. LevelBadge and LevelBadgeSmall differ only in default size and peak scale; both get
 * their animated factor from rememberBadgeBreathe and their drawable from iconRes. The index
 * lookups read four parallel seven-entry lists, so any index outside 0..6 throws
 * IndexOutOfBoundsException from List.get.
 */
package top.ixredor.feixue.trainer.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import top.ixredor.feixue.trainer.R
import top.ixredor.feixue.trainer.data.RankLevel

/**
 * 段位徽章：PNG + Compose 原生动画。
 * 持续呼吸（脉冲缩放）。
 */
@Composable
fun LevelBadge(level: RankLevel, modifier: Modifier = Modifier, size: Dp = 96.dp) {
    // A peak of 1.05 on the default 96dp draws the image at about 100.8dp, but the scale modifier
    // only affects drawing, so the Box still takes 96dp and the pulse can spill past it.
    val breathe = rememberBadgeBreathe(1.05f)
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(iconRes(level)),
            contentDescription = "段位徽章 ${level.title}",
            modifier = Modifier
                .size(size)
                .scale(breathe),
            contentScale = ContentScale.Fit,
        )
    }
}

/** 小尺寸徽章 */
@Composable
fun LevelBadgeSmall(level: RankLevel, modifier: Modifier = Modifier, size: Dp = 40.dp) {
    // A peak of 1.04 on 40dp reaches about 41.6dp, a gentler pulse than the large badge.
    val breathe = rememberBadgeBreathe(1.04f)
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(iconRes(level)),
            contentDescription = "段位徽章 ${level.title}",
            modifier = Modifier
                .size(size)
                .scale(breathe),
            contentScale = ContentScale.Fit,
        )
    }
}

/** 呼吸脉冲：缩放 1.0 ↔ targetScale，往返循环 */
@Composable
private fun rememberBadgeBreathe(targetScale: Float): Float {
    // Each call creates its own transition, so every badge on screen pulses on its own clock from
    // its first composition.
    val transition = rememberInfiniteTransition(label = "badge")
    // Reverse mode runs 1.0 to the target in 1500ms and then back again, so one full breath takes
    // 3000ms, with easing applied in each direction.
    val breathe by transition.animateFloat(
        initialValue = 1f,
        targetValue = targetScale,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breathe",
    )
    // The animated state is read here, so the calling badge recomposes on every animation frame.
    return breathe
}

/**
 * As an expression, this when must cover every RankLevel, so a new level fails to compile until it
 * is given a drawable.
 */
private fun iconRes(level: RankLevel): Int = when (level) {
    RankLevel.SNOW_NOVICE -> R.drawable.fx_medal_0
    RankLevel.THIN_SNOW -> R.drawable.fx_medal_1
    RankLevel.SNOW_WALKER -> R.drawable.fx_medal_2
    RankLevel.SNOW_BREAKER -> R.drawable.fx_medal_3
    RankLevel.PROUD_CAPITAL -> R.drawable.fx_medal_4
    RankLevel.BLIZZARD_TITAN -> R.drawable.fx_medal_5
    RankLevel.SNOW_PEAK -> R.drawable.fx_medal_6
}

// 段位档位图（下标 0..6，对应 Lv1..Lv7）：整屏底图 / 勋章主图 / 左右翼。
private val gradeBgs = listOf(
    R.drawable.fx_grade_bg_0, R.drawable.fx_grade_bg_1, R.drawable.fx_grade_bg_2, R.drawable.fx_grade_bg_3,
    R.drawable.fx_grade_bg_4, R.drawable.fx_grade_bg_5, R.drawable.fx_grade_bg_6,
)
/**
 * The order matches iconRes, so medalRes(i) returns the same drawable as iconRes for the level
 * mapped to fx_medal_i.
 */
private val medals = listOf(
    R.drawable.fx_medal_0, R.drawable.fx_medal_1, R.drawable.fx_medal_2, R.drawable.fx_medal_3,
    R.drawable.fx_medal_4, R.drawable.fx_medal_5, R.drawable.fx_medal_6,
)
/**
 * This list must keep seven entries in the same order as gradeBgs and medals; otherwise a level
 * gets mismatched wings or an out-of-range index.
 */
private val medalLefts = listOf(
    R.drawable.fx_medal_left0, R.drawable.fx_medal_left1, R.drawable.fx_medal_left2, R.drawable.fx_medal_left3,
    R.drawable.fx_medal_left4, R.drawable.fx_medal_left5, R.drawable.fx_medal_left6,
)
/**
 * The right-wing list follows the same index and length rule as the left-wing list.
 */
private val medalRights = listOf(
    R.drawable.fx_medal_right0, R.drawable.fx_medal_right1, R.drawable.fx_medal_right2, R.drawable.fx_medal_right3,
    R.drawable.fx_medal_right4, R.drawable.fx_medal_right5, R.drawable.fx_medal_right6,
)

/**
 * 段位整屏底图。Callers pass FxColors.levelIndex, which is already clamped to 0..6, so every index
 * here is in range.
 */
fun gradeBgRes(idx: Int): Int = gradeBgs[idx]

/** 勋章主图。 */
fun medalRes(idx: Int): Int = medals[idx]

/** 勋章左翼。 */
fun medalLeftRes(idx: Int): Int = medalLefts[idx]

/** 勋章右翼。 */
fun medalRightRes(idx: Int): Int = medalRights[idx]
