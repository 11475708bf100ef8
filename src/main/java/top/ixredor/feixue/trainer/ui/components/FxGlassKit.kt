/*
 * Draws the app's glass look in Jetpack Compose. It provides an animated full-screen backdrop, a
 * page-background modifier, and several rounded translucent containers, tabs and tiles. Each
 * container chains its modifiers in the same order: scale layer, shadow, clip, fills, gradient
 * border, click handling, then padding. Clickable pieces remember a MutableInteractionSource,
 * collect its pressed state and animate it with animateFloatAsState, so feedback comes from
 * scaling and glows rather than a ripple, since indication is null. FrostedCapsule gets its
 * styling from frostedSurface, GlassCard and GlassCapsule share glassSurface, and ModeGlyph draws
 * the line icons inside FrostedModeTile.
 */
package top.ixredor.feixue.trainer.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.ui.theme.FxColors

/**
 * Dark ink that a selected FrostedHeaderTab's text fades toward as its active value rises to 1.
 */
private val InkStrong = Color(0xFF16233F)
private val InkDim = Color(0xFF6B7793)

/**
 * 「冰霜」主背景：深色纵向渐变底 + 半透明的年级底图 + 三团缓慢漂移、呼吸的玻璃色光球。
 */
@Composable
fun FrostedBackdrop(grade: Int, modifier: Modifier = Modifier) {
    // One infinite transition drives all three loops. Each goes 0 to 1 and back because of
    // RepeatMode.Reverse, so positions ping-pong without jumping. Their periods (9.5 s, 12 s and 6
    // s) differ, so the blobs drift in and out of phase with each other.
    val transition = rememberInfiniteTransition(label = "frost")
    val drift1 by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(9_500, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "frostDrift1",
    )
    // drift2 moves only the horizontal positions of the second and third blobs.
    val drift2 by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(12_000, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "frostDrift2",
    )
    // breathe moves only the vertical positions of the first and third blobs.
    val breathe by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(6_000, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "frostBreathe",
    )

    // The base gradient fills the box, and the grade image and glow layer stack above it in the
    // order written.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF1E2740), Color(0xFF232E4C), Color(0xFF121A2C)),
                ),
            ),
    ) {
        // The image for grade is drawn at 20% opacity through graphicsLayer. ContentScale.Crop
        // scales it to cover the box, cutting off edges rather than leaving bars.
        Image(
            painter = painterResource(gradeBgRes(grade)),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer { alpha = 0.20f },
            contentScale = ContentScale.Crop,
        )
        // The animated values are read inside drawBehind, so each frame redraws this layer without
        // recomposing the Box. The blobs draw in order, so later ones paint over earlier ones.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind {
                    // Centers are fractions of width and height, but radii use width only. On a
                    // tall screen each blob therefore stays circular and covers a smaller share of
                    // the height.
                    val w = size.width
                    val h = size.height
                    // First blob: cx moves between 0.18w and 0.24w and cy between 0.14h and 0.19h.
                    // At w = 400 px its radius is 320 px.
                    drawGlowBlob(
                        this,
                        cx = w * (0.18f + drift1 * 0.06f),
                        cy = h * (0.14f + breathe * 0.05f),
                        r = w * 0.8f,
                        colors = listOf(Color(0x6E4D7CFF), Color(0x244D7CFF), Color.Transparent),
                    )
                    // Second blob starts near the right edge and moves left, from 0.88w to 0.83w,
                    // as drift2 rises. Its cy uses drift1, so it rises and falls with the first
                    // blob's horizontal drift.
                    drawGlowBlob(
                        this,
                        cx = w * (0.88f - drift2 * 0.05f),
                        cy = h * (0.30f + drift1 * 0.05f),
                        r = w * 0.68f,
                        colors = listOf(Color(0x5EFFA45C), Color(0x1FFF9D45), Color.Transparent),
                    )
                    // Third blob sits near the bottom. Its cy moves from 0.90h up to 0.85h as
                    // breathe rises, the opposite direction to the first blob.
                    drawGlowBlob(
                        this,
                        cx = w * (0.42f + drift2 * 0.08f),
                        cy = h * (0.90f - breathe * 0.05f),
                        r = w * 0.72f,
                        colors = listOf(Color(0x4435C9C9), Color(0x1435C9C9), Color.Transparent),
                    )
                    // 顶部高光：一层白色渐隐，避免纯色平面
                    drawRect(
                        brush = Brush.verticalGradient(
                            listOf(Color(0x1FFFFFFF), Color.Transparent),
                            startY = 0f,
                            endY = h * 0.55f,
                        ),
                    )
                },
        )
    }
}

/**
 * The gradient radius equals the circle radius, so the last color stop lands exactly on the
 * circle's edge. Every caller here ends the list with Transparent, so no rim shows.
 */
private fun drawGlowBlob(scope: DrawScope, cx: Float, cy: Float, r: Float, colors: List<Color>) {
    scope.drawCircle(
        brush = Brush.radialGradient(colors, center = Offset(cx, cy), radius = r),
        radius = r,
        center = Offset(cx, cy),
    )
}

/**
 * 核心玻璃面板样式：按压缩放 + 半透明填充 + 顶部反光渐变 + 渐变描边 + 外阴影。
 * [FrostedCapsule] 使用。
 */
@Composable
private fun Modifier.frostedSurface(
    shape: Shape,
    source: MutableInteractionSource,
    onClick: (() -> Unit)?,
    horizontal: Dp,
    vertical: Dp,
): Modifier {
    // Pressed state comes from the caller's source, and the clickable below uses the same source.
    // With onClick null nothing presses it, so scale stays 1 and glow stays 0.05.
    val pressed by source.collectIsPressedAsState()
    // Press shrinks the surface to 97% with the default spring, and releasing springs it back to
    // 1.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.97f else 1f,
        label = "frostScale",
    )
    // 按压时顶部内发光增亮
    val glow by animateFloatAsState(
        targetValue = if (pressed) 0.16f else 0.05f,
        label = "frostGlow",
    )
    val surface = Color(0xF7FFFFFF)
    // The top stop of the inner gradient follows glow: alpha 0.05 at rest and 0.16 while pressed.
    // It fades toward a fixed faint white at the bottom.
    val innerGlow = listOf(Color.White.copy(alpha = glow), Color(0x0AFFFFFF))
    // graphicsLayer comes first so the shadow and border shrink with the press. The shadow comes
    // before clip, with its own clip flag false, so it falls outside the shape. The two
    // backgrounds and the border then draw inside the clipped shape.
    val base = this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .shadow(
            16.dp,
            shape,
            false,
            Color(0x24324A78),
            Color(0x140F2044),
        )
        .clip(shape)
        .background(surface)
        .background(Brush.verticalGradient(innerGlow))
        .border(
            1.dp,
            Brush.linearGradient(
                listOf(Color(0x2EFFFFFF), Color(0x140F2044), Color(0x1FFFFFFF)),
            ),
            shape,
        )
    // indication = null removes the default ripple, leaving scale and glow as the only press
    // feedback. The clickable is placed before the padding, so the padded area also takes taps.
    val clickableBase = if (onClick != null) {
        base.clickable(interactionSource = source, indication = null) { onClick() }
    } else base
    // Padding is applied last, so it lies inside the border and the touch area rather than around
    // them.
    return clickableBase.padding(horizontal = horizontal, vertical = vertical)
}

/**
 * 通用玻璃胶囊：半透明水晶填充 + 顶部反光渐变 + 角度渐变描边 + 外阴影。
 * [onClick] 不为空时可点，按压会轻微缩放并让顶部反光增亮。
 */
@Composable
fun FrostedCapsule(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 999.dp,
    horizontal: Dp = 12.dp,
    vertical: Dp = 6.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // With the default 999 dp, Compose limits each corner to half the shorter side, which gives
    // pill-shaped ends at any height.
    val shape = RoundedCornerShape(cornerRadius)
    // remember keeps one interaction source across recompositions. The pressed state collected in
    // frostedSurface and the clickable's events therefore stay on the same object.
    val source = remember { MutableInteractionSource() }
    // All styling and padding sit on the Row's own modifier, so content lays out inside the padded
    // glass.
    val m = modifier.frostedSurface(shape, source, onClick, horizontal, vertical)
    Row(
        modifier = m,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * 深色玻璃面板：较深的半透明渐变填充 + 角度渐变描边 + 外阴影，内容放在 Box 里。
 */
@Composable
fun FrostedDeepPanel(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 30.dp,
    padding: Dp = 0.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // This panel has no press scale and no click handling. Its padding (0 dp by default) comes
    // after the border, so content sits inside the outline.
    val shape = RoundedCornerShape(cornerRadius)
    Box(
        modifier = modifier
            .shadow(
                22.dp,
                shape,
                false,
                Color(0x33223C6B),
                Color(0x1C122A52),
            )
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xC21B2A4A), Color(0xA8142140), Color(0xB8121E38)),
                ),
            )
            .border(
                1.dp,
                Brush.linearGradient(
                    listOf(Color(0x40FFFFFF), Color(0x0FFFFFFF), Color(0x26FFFFFF)),
                ),
                shape,
            )
            .padding(padding),
    ) {
        content()
    }
}

/**
 * 通用玻璃面板：[FrostedCapsule] 的面板版本，内容纵向排列；[onClick] 不为空时可点。
 */
@Composable
fun FrostedPanel(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 28.dp,
    padding: Dp = 14.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The chain mirrors frostedSurface with its own colors and a smaller press scale of 0.98. It
    // has no animated top glow.
    val shape = RoundedCornerShape(cornerRadius)
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.98f else 1f,
        label = "panelScale",
    )
    val base = modifier
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .shadow(18.dp, shape, false, Color(0x44070D1A), Color(0x33000000))
        .clip(shape)
        .background(Color(0x2E0D1526))
        .background(
            Brush.verticalGradient(listOf(Color(0x24FFFFFF), Color(0x0AFFFFFF))),
        )
        .border(
            1.dp,
            Brush.linearGradient(listOf(Color(0x40FFFFFF), Color(0x0DFFFFFF), Color(0x3DFFFFFF))),
            shape,
        )
    // The click modifier is built separately and joined after the border with then, keeping the
    // same order as frostedSurface. With onClick null, the empty Modifier adds nothing and scale
    // never leaves 1.
    val clickable = if (onClick != null) {
        Modifier.clickable(interactionSource = source, indication = null) { onClick() }
    } else Modifier
    // Padding comes after the click modifier, so the whole padded panel reacts to taps.
    Column(modifier = base.then(clickable).padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = content)
}

/**
 * 自绘的模式字形：按 [mode] 用 Canvas 画线条图标，可随 [color] 上色。
 */
@Composable
private fun ModeGlyph(mode: Int, color: Color, modifier: Modifier = Modifier) {
    // mode picks the drawing. Any value outside 1 to 8, including 0 and negatives, falls through
    // to the clock in the else branch.
    Canvas(modifier = modifier) {
        // Coordinates are fractions of d, the shorter side, measured from the top-left corner. The
        // glyphs therefore fit a square canvas, which is what FrostedModeTile passes (14 dp).
        val d = size.minDimension
        val cx = size.width / 2f
        val cy = size.height / 2f
        // Stroke width is a fixed 1.5 dp converted to pixels and does not scale with size. On a 14
        // dp canvas it is about a tenth of the glyph.
        val line = 1.5.dp.toPx()
        val round = StrokeCap.Round
        // st carries the round cap and is used by the path glyphs in modes 1 and 6. The rings,
        // pupil and frame build plain strokes without that cap.
        val st = Stroke(width = line, cap = round)
        when (mode) {
            1 -> {
                // 眼睛：上下两段弧 + 瞳孔
                val left = d * 0.12f
                // Both quadratic curves share endpoints at 0.12d and 0.88d on the center line. A
                // quadratic's midpoint lies halfway between its chord and its control point, so
                // with d = 100 the upper lid peaks at y = 35 and the lower at y = 65.
                val p = Path()
                p.moveTo(left, cy)
                p.quadraticBezierTo(cx, d * 0.2f, d * 0.88f, cy)
                p.quadraticBezierTo(cx, d * 0.8f, left, cy)
                drawPath(p, color, style = st)
                // The pupil is an outlined circle of radius 0.13d at the center.
                drawCircle(color, radius = d * 0.13f, center = Offset(cx, cy), style = Stroke(width = line))
            }
            2 -> {
                // 上扬折线 + 箭头
                drawLine(color, Offset(d * 0.14f, d * 0.78f), Offset(d * 0.42f, d * 0.46f), strokeWidth = line, cap = round)
                drawLine(color, Offset(d * 0.42f, d * 0.46f), Offset(d * 0.58f, d * 0.62f), strokeWidth = line, cap = round)
                drawLine(color, Offset(d * 0.58f, d * 0.62f), Offset(d * 0.86f, d * 0.28f), strokeWidth = line, cap = round)
                // The rising polyline ends at (0.86d, 0.28d). The next two lines leave that point,
                // 0.18d to the left and 0.18d downward, forming the arrowhead.
                drawLine(color, Offset(d * 0.68f, d * 0.28f), Offset(d * 0.86f, d * 0.28f), strokeWidth = line, cap = round)
                drawLine(color, Offset(d * 0.86f, d * 0.28f), Offset(d * 0.86f, d * 0.46f), strokeWidth = line, cap = round)
            }
            3 -> {
                // 山形折线 + 底线
                drawLine(color, Offset(d * 0.12f, d * 0.74f), Offset(d * 0.36f, d * 0.40f), strokeWidth = line, cap = round)
                drawLine(color, Offset(d * 0.36f, d * 0.40f), Offset(d * 0.56f, d * 0.60f), strokeWidth = line, cap = round)
                drawLine(color, Offset(d * 0.56f, d * 0.60f), Offset(d * 0.86f, d * 0.24f), strokeWidth = line, cap = round)
                // The baseline at 0.86d runs almost the full width, below the lowest point of the
                // ridge.
                drawLine(color, Offset(d * 0.12f, d * 0.86f), Offset(d * 0.88f, d * 0.86f), strokeWidth = line, cap = round)
            }
            4 -> {
                // 外框 + 一条横线
                val pad = d * 0.18f
                // The frame starts at (0.18d, 0.18d) and measures 0.64d by 0.54d, so it ends at x
                // = 0.82d and y = 0.72d. The divider at 0.46d spans exactly between its side
                // edges.
                drawRect(color, topLeft = Offset(pad, pad), size = Size(d * 0.64f, d * 0.54f), style = Stroke(width = line))
                drawLine(color, Offset(d * 0.18f, d * 0.46f), Offset(d * 0.82f, d * 0.46f), strokeWidth = line, cap = round)
            }
            5 -> {
                // 两竖一横
                drawLine(color, Offset(d * 0.28f, d * 0.22f), Offset(d * 0.28f, d * 0.78f), strokeWidth = line, cap = round)
                // The second upright mirrors the first about the center, at 0.72d.
                drawLine(color, Offset(d * 0.72f, d * 0.22f), Offset(d * 0.72f, d * 0.78f), strokeWidth = line, cap = round)
                drawLine(color, Offset(d * 0.28f, d * 0.50f), Offset(d * 0.72f, d * 0.50f), strokeWidth = line, cap = round)
            }
            6 -> {
                // 竖线 + S 形曲线
                drawLine(color, Offset(d * 0.50f, d * 0.12f), Offset(d * 0.50f, d * 0.88f), strokeWidth = line, cap = round)
                // The two cubics join at the center (0.5d, 0.5d). The curve starts right of the
                // vertical line at (0.68d, 0.30d) and ends left of it at (0.32d, 0.72d).
                val p = Path()
                p.moveTo(d * 0.68f, d * 0.30f)
                p.cubicTo(d * 0.22f, d * 0.16f, d * 0.20f, d * 0.54f, d * 0.50f, d * 0.50f)
                p.cubicTo(d * 0.80f, d * 0.46f, d * 0.80f, d * 0.84f, d * 0.32f, d * 0.72f)
                drawPath(p, color, style = st)
            }
            7 -> {
                // 圆环 + 中心实心点
                drawRing(color, d, cx, cy, line, 0.30f)
                // No style is given, so drawCircle fills this dot.
                drawCircle(color, radius = d * 0.09f, center = Offset(cx, cy))
            }
            8 -> {
                // 三条横线
                drawLine(color, Offset(d * 0.20f, d * 0.30f), Offset(d * 0.80f, d * 0.30f), strokeWidth = line, cap = round)
                // The middle line is shorter than the other two, ending at 0.66d.
                drawLine(color, Offset(d * 0.20f, d * 0.50f), Offset(d * 0.66f, d * 0.50f), strokeWidth = line, cap = round)
                drawLine(color, Offset(d * 0.20f, d * 0.70f), Offset(d * 0.80f, d * 0.70f), strokeWidth = line, cap = round)
            }
            else -> {
                // 时钟
                drawRing(color, d, cx, cy, line, 0.32f)
                // Both hands start at the center: one goes straight up to 0.28d, the other
                // down-right to (0.66d, 0.60d).
                drawLine(color, Offset(d * 0.50f, d * 0.50f), Offset(d * 0.50f, d * 0.28f), strokeWidth = line, cap = round)
                drawLine(color, Offset(d * 0.50f, d * 0.50f), Offset(d * 0.66f, d * 0.60f), strokeWidth = line, cap = round)
            }
        }
    }
}

/**
 * Strokes a circle of radius d × frac around (cx, cy). Callers pass 0.30 for the target ring and
 * 0.32 for the clock face.
 */
private fun DrawScope.drawRing(color: Color, d: Float, cx: Float, cy: Float, line: Float, frac: Float) {
    drawCircle(color, radius = d * frac, center = Offset(cx, cy), style = Stroke(width = line))
}

/**
 * 模式瓦片：左侧圆形徽章里画 [ModeGlyph]，右侧标题；按压时缩放并从中心泛出模式色光晕。
 */
@Composable
fun FrostedModeTile(
    title: String,
    modeIndex: Int,
    color: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // A 140 ms tween shrinks the tile to 94% on press and restores it on release.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.94f else 1f,
        animationSpec = tween(140, easing = FastOutSlowInEasing),
        label = "modeTileScale",
    )
    // 点击冲击波：按下瞬间亮起、缓缓衰减
    val glow by animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = tween(if (pressed) 160 else 420, easing = FastOutSlowInEasing),
        label = "modeTileGlowT",
    )
    // fillMaxWidth and the fixed 44 dp height come first, so the tile's size does not depend on
    // its content. drawBehind sits after clip and background, so the halo paints over the fill, is
    // cut to the rounded shape, and stays under the border. With enabled false the clickable
    // ignores touches, so pressed stays false and neither scale nor halo moves.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .shadow(12.dp, shape, false, Color(0x1F3A568C), Color(0x0F14264A))
            .clip(shape)
            .background(Color(0x3A101928))
            .drawBehind {
                // 点击波：一圈随按压长出的模式色光晕
                if (glow > 0.02f) {
                    // The halo is skipped below glow 0.02, so nothing is drawn at rest. Its radius
                    // grows from 0.28 to 1.13 times the longer side: at glow 0.5 on a 300 × 44 px
                    // tile, r = 300 × 0.705 = 211.5 px. Glow's tween is 160 ms when pressed turns
                    // true and 420 ms when it turns false, so the halo appears quickly and fades
                    // slowly.
                    val cx = size.width / 2f
                    val cy = size.height / 2f
                    val r = size.maxDimension * (0.28f + glow * 0.85f)
                    val glowColors = listOf(
                        color.copy(alpha = glow * 0.38f),
                        color.copy(alpha = glow * 0.16f),
                        Color.Transparent,
                    )
                    drawCircle(
                        brush = Brush.radialGradient(glowColors, center = Offset(cx, cy), radius = r),
                        radius = r,
                        center = Offset(cx, cy),
                    )
                }
            }
            .border(
                1.dp,
                Brush.linearGradient(listOf(Color(0x42FFFFFF), Color(0x0AFFFFFF), Color(0x33FFFFFF))),
                shape,
            )
            .clickable(interactionSource = source, indication = null, enabled = enabled) { onClick() }
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge is a 26 dp circle filled with the mode color at 26% alpha and outlined with it
        // at 42%.
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.26f))
                .border(1.dp, color.copy(alpha = 0.42f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph uses the mode color moved 32% toward white, so it stays lighter than the
            // tinted badge behind it.
            ModeGlyph(modeIndex, lerp(color, Color.White, 0.32f), Modifier.size(14.dp))
        }
        Spacer(Modifier.width(7.dp))
        // The title is kept to one line and cut with an ellipsis, so long titles never grow the
        // fixed 44 dp row.
        Text(
            text = title,
            color = Color(0xF2FFFFFF),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * 顶栏玻璃 tab：圆角底座 + 文字，选中时底座变亮、文字加深，下方出现指示条；[compact] 为紧凑尺寸。
 */
@Composable
fun FrostedHeaderTab(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // The compact variant shrinks the corner, padding, font, gap and indicator together.
    val shape = RoundedCornerShape(if (compact) 12.dp else 14.dp)
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.94f else 1f,
        animationSpec = tween(130, easing = FastOutSlowInEasing),
        label = "tabScale",
    )
    // 平滑过渡：选中度 + 按压度都做补间，让底座渐变而不是硬切
    val active by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = tween(280, easing = FastOutSlowInEasing),
        label = "tabActive",
    )
    // pressGlow is tweened separately from active so press and selection can blend at the same
    // time.
    val pressGlow by animateFloatAsState(
        targetValue = if (pressed) 1f else 0f,
        animationSpec = tween(200, easing = FastOutSlowInEasing),
        label = "tabPress",
    )
    // 底座颜色随选中度变亮，按压时再叠一点白
    val base = Color(0x3A101928)
    val activeBg = Color(0xF7FFFFFF)
    val pressBg = Color(0x55FFFFFF)
    // The fill follows active: at active = 0.5 it is halfway between base and activeBg.
    val bg = lerp(base, activeBg, active)
    // A press moves the fill at most halfway toward pressBg. With pressGlow = 1 on a selected tab,
    // the fill is the midpoint of activeBg and pressBg.
    val withPress = lerp(bg, pressBg, pressGlow * 0.50f)
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shadow elevation is not tweened. It jumps between 0 and 14 dp once active crosses 0.05,
        // while the fill blends smoothly.
        Box(
            modifier = Modifier
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .shadow(
                    if (active > 0.05f) 14.dp else 0.dp,
                    shape,
                    false,
                    Color(0x263A568C),
                    Color(0x1214264A),
                )
                .clip(shape)
                .background(withPress)
                .border(
                    1.dp,
                    Brush.linearGradient(
                        listOf(Color(0x42FFFFFF), Color(0x0FFFFFFF), Color(0x33FFFFFF)),
                    ),
                    shape,
                )
                .clickable(interactionSource = source, indication = null) { onClick() }
                .padding(horizontal = if (compact) 5.dp else 8.dp, vertical = 4.dp),
        ) {
            // Text color blends from near-white to InkStrong with active. The font weight instead
            // switches on selected at once.
            Text(
                text = text,
                color = lerp(
                    Color(0xE6FFFFFF),
                    InkStrong,
                    active,
                ),
                fontSize = if (compact) 13.sp else 15.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(if (compact) 3.dp else 4.dp))
        // The indicator is always laid out at 3 dp tall, and only its alpha follows active, up to
        // 0.88. Selecting a tab therefore never changes its height.
        Box(
            modifier = Modifier
                .width(if (compact) 14.dp else 18.dp)
                .height(3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(
                    Color(0xFF0A59F7)
                        .copy(alpha = active * 0.88f),
                ),
        )
    }
}

/**
 * 页面背景：三段纵向渐变底 + 三团径向光晕，颜色随 [FxColors.light] 切换。
 */
fun Modifier.fxPageBg(): Modifier {
    // FxColors.light is read once, when fxPageBg is called. The drawBehind lambda captures the
    // chosen colors, so a change to the flag reaches the drawing only when this function runs
    // again.
    val light = FxColors.light
    val topGlow = Color(if (light) 0x1A2F6BFF else 0x375B8CFF)
    val midGlow = Color(if (light) 0x14F08A24 else 0x2AF08A24)
    val bottomGlow = Color(if (light) 0x121F9E97 else 0x241F9E97)
    val grad = if (light) {
        listOf(Color(0xFFF7F8FB), Color(0xFFF1F2F7), Color(0xFFEDEFF5))
    } else {
        listOf(Color(0xFF1D2A47), Color(0xFF16203A), Color(0xFF101827))
    }
    // The gradient is drawn first, then glows at the top-right, middle-left and bottom-right.
    // Radii follow the width: at w = 400 px the top glow has radius 460 px, wider than the page
    // itself.
    return this.drawBehind {
        drawRect(brush = Brush.verticalGradient(grad))
        drawCircle(
            brush = Brush.radialGradient(listOf(topGlow, Color.Transparent), center = Offset(size.width * 0.80f, size.height * 0.10f), radius = size.width * 1.15f),
            radius = size.width * 1.15f,
            center = Offset(size.width * 0.80f, size.height * 0.10f),
        )
        drawCircle(
            brush = Brush.radialGradient(listOf(midGlow, Color.Transparent), center = Offset(size.width * 0.10f, size.height * 0.58f), radius = size.width * 0.95f),
            radius = size.width * 0.95f,
            center = Offset(size.width * 0.10f, size.height * 0.58f),
        )
        drawCircle(
            brush = Brush.radialGradient(listOf(bottomGlow, Color.Transparent), center = Offset(size.width * 0.92f, size.height * 0.86f), radius = size.width * 0.90f),
            radius = size.width * 0.90f,
            center = Offset(size.width * 0.92f, size.height * 0.86f),
        )
    }
}

/**
 * 玻璃面样式：半透明白色渐变填充 + 角度渐变白描边，无阴影；用在有色或深色底上，内容用白字。
 * [GlassCard] 与 [GlassCapsule] 使用。
 */
private fun Modifier.glassSurface(shape: Shape): Modifier = this
    .clip(shape)
    .background(Brush.verticalGradient(listOf(Color(0x2EFFFFFF), Color(0x14FFFFFF))))
    .border(
        1.dp,
        Brush.linearGradient(listOf(Color(0x4DFFFFFF), Color(0x14FFFFFF), Color(0x38FFFFFF))),
        shape,
    )

/**
 * 玻璃卡片：[glassSurface] 的卡片版本，内容纵向排列。
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 20.dp,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding follows glassSurface, so content sits inside the clipped border. There is no click
    // handling or press animation.
    Column(modifier = modifier.glassSurface(RoundedCornerShape(cornerRadius)).padding(padding), content = content)
}

/**
 * 玻璃胶囊：[glassSurface] 的胶囊版本，内容横向排列并垂直居中。
 * Unlike [FrostedCapsule], whose near-opaque white fill takes dark text, this one stays see-through
 * and takes white text.
 */
@Composable
fun GlassCapsule(
    modifier: Modifier = Modifier,
    corner: Dp = 999.dp,
    content: @Composable RowScope.() -> Unit,
) {
    // Padding is fixed at 10 dp horizontally and 5 dp vertically. The default 999 dp corner gives
    // pill ends, as in FrostedCapsule.
    Row(
        modifier = modifier.glassSurface(RoundedCornerShape(corner)).padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** 小星星：段位难度星级的一颗，金色。 */
@Composable
fun StarSmall(modifier: Modifier = Modifier) {
    // size(18.dp) is chained after the caller's modifier. A size the caller sets earlier in the
    // chain constrains the icon first and takes precedence over 18 dp.
    Icon(Icons.Filled.Star, contentDescription = null, tint = FxColors.gold, modifier = modifier.size(18.dp))
}
