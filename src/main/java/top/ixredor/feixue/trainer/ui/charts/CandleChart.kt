/*
 * Draws a candlestick chart on a Compose Canvas: a main price panel, optional stacked indicator
 * sub-panels, and two small sparkline and bar widgets. CandleChart keeps two pieces of state, the
 * visible bar count and the offset from the newest bar, and derives the visible slice from them.
 * Gestures and the reset and zoom keys change only those two values. Each redraw computes one
 * price scale for the slice, then draws grid, candles, MA lines, labels, sub-panels, dates and
 * crosshair in that order. buildSub turns each active indicator into a SubPlot over the full bar
 * list using the indicator helpers, and drawSubPlot renders the visible window of it with every
 * series indexed by absolute bar position.
 */
package top.ixredor.feixue.trainer.ui.charts

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import top.ixredor.feixue.trainer.core.ChartPrefs
import top.ixredor.feixue.trainer.core.FxAxisType
import top.ixredor.feixue.trainer.core.FxCandleStyle
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.core.FxSubIndicator
import top.ixredor.feixue.trainer.data.KLine
import top.ixredor.feixue.trainer.ui.theme.FxChart

/**
 * K 线图（Canvas）：主图蜡烛 + 网格 + 均线 + 副图，支持缩放/平移/点选；
 * 样式、坐标轴、副图与显示开关由 [ChartPrefs] 控制。
 * 副图全集 [FxSubIndicator]：VOL / AMOUNT / MACD / KDJ / SKDJ / RSI / WR /
 * BIAS / CCI / OBV / ATR / DMI / MTM / BOLL / SAR
 */
@Composable
fun CandleChart(
    bars: List<KLine>,
    modifier: Modifier = Modifier,
    prefs: ChartPrefs = ChartPrefs(),
    redUp: Boolean = true,
    maLines: List<Pair<Int, List<Double?>>> = emptyList(),
    costLine: Double? = null,
    selected: Int? = null,
    onSelect: (Int?) -> Unit = {},
    axisHeight: Dp = 16.dp,
    dark: Boolean = true,
    resetKey: Int = 0,
    zoomInKey: Int = 0,
    zoomOutKey: Int = 0,
) {
    // 亮/暗主题色
    val gridColor = if (dark) GridColor else GridColorLight
    val axisText = if (dark) AxisTextColor else AxisTextColorLight
    val crossColor = if (dark) CrossColor else CrossColorLight
    val watermark = if (dark) WatermarkColor else WatermarkColorLight
    val bgColor = if (dark) FxChart.bg else Color(0xFFF3F4F6)
    // With no bars there is nothing to scale, so only the background box is drawn; every later
    // step, such as maxOf and vis.last(), needs at least one bar.
    if (bars.isEmpty()) {
        Box(modifier.background(bgColor))
        return
    }
    val total = bars.size
    // Both state holders are keyed on total, so a new bar count resets the zoom to prefs.initCount
    // and scrolls back to the newest bar. The lower bound min(15, total) lets a short series show
    // all of its bars: total 8 gives the range 8..8.
    val visible = remember(total) { mutableIntStateOf(prefs.initCount.coerceIn(minOf(15, total), total)) }
    // endOffset = 距最右（最新）柱的偏移根数
    val endOffset = remember(total) { mutableIntStateOf(0) }
    // 外部按钮信号 key（重置/放大/缩小），key>0 才生效
    LaunchedEffect(resetKey) {
        // Each effect also runs on first composition; the key > 0 test keeps that first run from
        // acting, so callers signal by changing the key to a new positive value.
        if (resetKey > 0) {
            visible.intValue = prefs.initCount.coerceIn(minOf(15, total), total)
            endOffset.intValue = 0
        }
    }
    LaunchedEffect(zoomInKey) {
        // Zoom in keeps 80% of the bars and zoom out multiplies by 1.25: 40 becomes 32, and 32
        // becomes 40. Neither touches endOffset.
        if (zoomInKey > 0) visible.intValue = (visible.intValue * 0.8f).toInt().coerceIn(minOf(15, total), total)
    }
    LaunchedEffect(zoomOutKey) {
        if (zoomOutKey > 0) visible.intValue = (visible.intValue * 1.25f).toInt().coerceIn(minOf(15, total), total)
    }

    // Window example: total 100, endOffset 10 and visible 30 give endIdx 90 and startIdx 60, so
    // vis holds bars 60 to 89. endIdx stays at least 1, so vis always holds at least one bar.
    val endIdx = (total - endOffset.intValue).coerceIn(1, total)
    // startIdx is clamped at 0 without moving endIdx, so when endOffset leaves fewer older bars
    // than visible, vis is shorter than visible and the unused slots stay empty on the right.
    val startIdx = (endIdx - visible.intValue).coerceAtLeast(0)
    val vis = bars.subList(startIdx, endIdx)
    val candleStyle = prefs.style
    // With redUp false the two direction colors swap, so rising bars take FxChart.down.
    val upC = if (redUp) FxChart.up else FxChart.down
    val downC = if (redUp) FxChart.down else FxChart.up
    val measurer = rememberTextMeasurer()
    val activeSubs = prefs.activeSubs
    // Sub-plots are computed over the whole bar list, not just vis, and are rebuilt only when bars
    // or the chosen indicators change; panning and zooming reuse them.
    val subPlots = remember(bars, activeSubs) {
        activeSubs.map { buildSub(it, bars) }
    }

    // 成交量 MA5/MA10（叠加在 VOL 副图）
    val volMaResolved = remember(bars) {
        listOf(5 to sma(bars.map { it.volume }, 5), 10 to sma(bars.map { it.volume }, 10))
    }

    val hi = vis.maxOf { it.high }
    val lo = vis.minOf { it.low }
    // MA series must be aligned with bars because they are cut with the same startIdx..endIdx;
    // with maMain off they neither draw nor widen the price range.
    val maFlat = if (prefs.maMain) maLines.map { (p, arr) -> p to arr.subList(startIdx, endIdx) } else emptyList()
    val maHi = maFlat.flatMap { it.second }.filterNotNull().maxOrNull() ?: hi
    val maLo = maFlat.flatMap { it.second }.filterNotNull().minOrNull() ?: lo
    // The price scale covers the visible highs and lows, the visible MA values and, when enabled,
    // the cost line, so each of them lands inside the main panel.
    val maxP0 = maxOf(hi, maHi, costLine?.takeIf { prefs.costLine } ?: hi)
    val minP0 = minOf(lo, maLo, costLine?.takeIf { prefs.costLine } ?: lo)
    val useLog = prefs.axisType == FxAxisType.LOG
    // Percent mode measures every label against the open of the first visible bar, so the 0% level
    // moves as the chart pans.
    val pctBase = if (prefs.axisType == FxAxisType.PERCENT && vis.isNotEmpty()) vis.first().open else 0.0

        Box(
            modifier,
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(
                Modifier
                    .fillMaxSize()
                    // 缩放 + 平移（按整根柱偏移，到头停止）
                    .pointerInput(total) {
                        // Pinch divides the visible count by the zoom factor, so spreading the
                        // fingers (zoom > 1) shows fewer, wider bars. The count stays within
                        // min(15, total)..total. The fractional count and drag are kept between
                        // events, so slow pinches and drags still add up to whole bars.
                        var visF = 0f
                        var dragAcc = 0f
                        // Pan and zoom arrive together in each callback and are applied one after
                        // the other, zoom first.
                        detectTransformGestures { _, pan, zoom, _ ->
                            if (zoom != 1f) {
                                // visF is re-seeded from visible whenever the two disagree, as on
                                // the first pinch or after a zoom key or reset, so a pinch always
                                // starts from the count on screen.
                                if (visF.roundToInt() != visible.intValue) visF = visible.intValue.toFloat()
                                visF = (visF / zoom).coerceIn(minOf(15, total).toFloat(), total.toFloat())
                                visible.intValue = visF.roundToInt()
                            }
                            if (abs(pan.x) > 1f) { // 灵敏度死区
                                // Drag example: a 10 px slot and pan.x of +25 give dragAcc -2.5,
                                // shift -2 and a remainder of -0.5; endOffset grows by 2, so
                                // dragging right reveals older bars.
                                val cw = size.width / visible.intValue
                                dragAcc += -pan.x / cw
                                val shift = dragAcc.toInt()
                                dragAcc -= shift
                                // endOffset stays within 0..total - visible, so panning stops at
                                // the oldest and newest bars.
                                if (shift != 0) endOffset.intValue =
                                    (endOffset.intValue - shift).coerceIn(0, (total - visible.intValue).coerceAtLeast(0))
                            }
                        }
                    }
                    // 轻点选中；再点同一根取消选中
                    .pointerInput(total, visible.intValue, endOffset.intValue, selected, prefs.rightMargin) {
                        // pointerInput restarts this handler whenever a listed key changes, so
                        // each tap sees the current window, selection and margin setting.
                        detectTapGestures { offset: Offset ->
                            val rightPadPx = 48 * this.density
                            // Maps the tap x back to a visible index with the drawn slot width:
                            // the width minus the 48dp right axis and the 4dp left pad, over the
                            // visible bars plus the right-margin slots. A tap outside the visible
                            // bars clears the selection.
                            val cw = (size.width - rightPadPx - 4 * this.density) / (visible.intValue + if (prefs.rightMargin) 4 else 0)
                            // With density 1 and a 12 px slot, a tap at x = 40 gives (40 - 4) / 12
                            // = 3, the fourth visible bar, whose absolute index is startIdx + 3.
                            val idx = ((offset.x - 4 * this.density) / cw).toInt()
                            if (idx in vis.indices) {
                                val abs = startIdx + idx
                                // Tapping the already selected bar passes null, which clears the
                                // selection.
                                onSelect(if (selected == abs) null else abs)
                            } else onSelect(null)
                        }
                    },
            ) {
                // Layout: a 4dp left pad, a 48dp right strip for price labels, and axisHeight at
                // the bottom for date labels.
                val pad = 4 * density
                val right = size.width - 48 * density
                val axisPx = axisHeight.toPx()
                val totalH = size.height - axisPx
                // Stops drawing when the canvas leaves no plot width or height.
                if (right <= pad || totalH <= 0f) return@Canvas

                val nSub = subPlots.size
                val gap = 6 * density
                // Example: totalH 600 px, two sub-panels and a 6 px gap give subH = 240, mainH =
                // 357 and each slot (240 - 12) / 2 = 114 px. With no sub-panel the main chart
                // takes the whole height.
                val subH = if (nSub > 0) RATIO_SUB * totalH else 0f
                val mainH = if (nSub > 0) totalH * RATIO_MAIN - 0.5f * gap else totalH - 4 * density
                val subSlot = if (nSub > 0) (subH - gap * nSub) / nSub else 0f
                val mainTop = 4 * density
                val mainBottom = mainTop + mainH
                // 右侧留空：多预留 4 根柱位
                val extraSlots = if (prefs.rightMargin) 4 else 0
                val plotW = right - pad
                // Slot example: plotW 400 px, 36 visible bars and the right margin on give 400 /
                // 40 = 10 px per slot and a 6.2 px candle body.
                val barFullW = plotW / (visible.intValue + extraSlots)
                val bodyW = max(1.2f, barFullW * 0.62f) // 实体：柱宽 62%
                // A flat range would divide by zero in mainY, so it is replaced by 2% of the top
                // price plus 0.01: price 10 gives 0.21.
                val range = (maxP0 - minP0).let { if (it < 1e-6) 0.02 * maxP0 + 0.01 else it }
                // Log mode needs a positive minimum; otherwise both log bounds are 0 and mainY
                // falls back to the linear scale.
                val logMax = if (minP0 > 0.0) ln(maxP0) else 0.0
                val logMin = if (minP0 > 0.0) ln(minP0) else 0.0
                val axisStyle = TextStyle(color = axisText, fontSize = 8.5.sp)

                // Bar i is centred in its slot: with pad 4 and 10 px slots, bar 0 sits at x 9 and
                // bar 2 at x 29.
                fun xOf(i: Int): Float = pad + i * barFullW + barFullW / 2f

                // Maps a price to y with maxP0 at mainTop and minP0 at mainBottom. Linear example:
                // min 8, range 4, panel from 100 to 400 px; price 11 gives t 0.75 and y 175. In
                // log mode non-positive values are pinned to the bottom.
                fun mainY(v: Double): Float {
                    val t = if (useLog && logMax - logMin > 1e-9) {
                        ((if (v > 0.0) ln(v) else logMin) - logMin) / (logMax - logMin)
                    } else {
                        (v - minP0) / range
                    }
                    return mainBottom - (t * (mainBottom - mainTop)).toFloat()
                }

                // 水印
                if (prefs.watermark) {
                    // The watermark is centred over the plot width and placed 6% of the way down
                    // the main panel.
                    val wLayout = measurer.measure(
                        "飞雪K线训练助手",
                        TextStyle(color = watermark, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                    )
                    drawText(
                        wLayout,
                        topLeft = Offset(pad + (plotW - wLayout.size.width) / 2f, mainTop + (mainBottom - mainTop) * 0.06f),
                    )
                }

                // 网格 + 刻度
                val gridBottom = if (nSub > 0) mainBottom + gap + subH else mainBottom
                // lastY is computed before the grid so axis labels that would collide with the
                // last-price tag can be skipped.
                val lastY = mainY(vis.last().close)
                val gridRows = 4
                // Five lines bound four rows; row 0 is the top (maxP0) and row 4 the bottom
                // (minP0). Linear example: max 12 and min 8 give labels 12, 11, 10, 9, 8.
                for (i in 0..gridRows) {
                    val y = mainTop + (mainBottom - mainTop) * i / gridRows
                    drawLine(gridColor, Offset(pad, y), Offset(right, y), strokeWidth = 1f)
                    // Log labels are interpolated in log space to match mainY: min 1 and max 100
                    // give 100, 31.6, 10, 3.16 and 1 from the top.
                    val price = if (useLog && minP0 > 0.0) {
                        exp(ln(minP0) + (ln(maxP0) - ln(minP0)) * (gridRows - i) / gridRows)
                    } else {
                        maxP0 - i * range / gridRows
                    }
                    // Percent example: pctBase 10 and a row price of 11 give (11 / 10 - 1) * 100 =
                    // 10, shown signed with two decimals.
                    val txt = if (prefs.axisType == FxAxisType.PERCENT && pctBase > 0.0) {
                        "${FxFormat.signed((price / pctBase - 1) * 100, 2)}%"
                    } else {
                        FxFormat.brief(price)
                    }
                    // 与最新价标签太近时让位
                    if (!prefs.lastLine || !(abs(y - lastY) < 9 * density)) {
                        drawText(measurer, txt, topLeft = Offset(right + 5 * density, y - 5 * density), style = axisStyle)
                    }
                }

                // 竖向网格（约每 1/4 可见根数一条）
                val tickEvery = max(1, visible.intValue / 4)
                // Tick example: 30 visible bars give tickEvery 7 and ticks 0, 7, 14, 21, 28; the
                // same ticks place the date labels at the bottom.
                val ticks = buildList {
                    var t = 0
                    while (t < vis.size) {
                        add(t)
                        t += tickEvery
                    }
                }
                // Vertical lines run from the main panel's top through every sub-panel down to
                // gridBottom.
                for (t in ticks) {
                    val x = xOf(t)
                    drawLine(gridColor, Offset(x, mainTop), Offset(x, gridBottom), strokeWidth = 1f)
                }

                // 蜡烛
                for (i in vis.indices) {
                    val bar = vis[i]
                    val x = xOf(i)
                    // prevClose reads from bars, not vis, so the first visible bar still compares
                    // with the bar before the window; only the first bar of the series uses its
                    // own open.
                    val prevClose = if (startIdx + i - 1 >= 0) bars[startIdx + i - 1].close else bar.open
                    // A zero or negative previous close gives a change of 0, which falls in
                    // neither limit band.
                    val chg = if (prevClose > 0) (bar.close - prevClose) / prevClose else 0.0
                    val up = bar.close >= bar.open
                    // Limit-up needs a change near +10% or +20% and a close within 1e-4 of the
                    // high. Example: previous close 10.00 with close and high 11.00 gives 0.10, so
                    // with limitColor on the bar takes LimitUpColor over the rise color.
                    val limitUp = (chg in 0.094..0.106 || chg in 0.19..0.21) && bar.close >= bar.high - 1e-4
                    val limitDown = (chg in -0.106..-0.094 || chg in -0.21..-0.19) && bar.close <= bar.low + 1e-4
                    val color = when {
                        prefs.limitColor && limitUp -> LimitUpColor
                        prefs.limitColor && limitDown -> LimitDownColor
                        up -> upC
                        else -> downC
                    }
                    // LINE style draws no per-bar shapes; its close path is built after this loop.
                    if (candleStyle != FxCandleStyle.LINE) {
                        val yH = mainY(bar.high); val yL = mainY(bar.low)
                        when (candleStyle) {
                            FxCandleStyle.BAR -> { // 美式：实线高低 + 左右刺
                                drawLine(color, Offset(x, yH), Offset(x, yL), strokeWidth = 1.3f)
                                // The open tick points left and the close tick right, each 55% of
                                // the body width long.
                                val tick = bodyW * 0.55f
                                val yO = mainY(bar.open); val yC = mainY(bar.close)
                                drawLine(color, Offset(x - tick, yO), Offset(x, yO), strokeWidth = 1.3f)
                                drawLine(color, Offset(x, yC), Offset(x + tick, yC), strokeWidth = 1.3f)
                            }
                            else -> {
                                drawLine(color, Offset(x, yH), Offset(x, yL), strokeWidth = 1.3f)
                                // yTop belongs to the higher of open and close; since y grows
                                // downward h is positive, and its 1.2 px floor keeps a bar with
                                // open equal to close visible.
                                val yTop = mainY(max(bar.open, bar.close))
                                val h = max(1.2f, mainY(min(bar.open, bar.close)) - yTop)
                                when (candleStyle) {
                                    FxCandleStyle.SOLID -> drawRect(color, Offset(x - bodyW / 2, yTop), Size(bodyW, h))
                                    // HOLLOW strokes only rising bodies; falling bodies stay
                                    // filled.
                                    FxCandleStyle.HOLLOW -> if (up) drawRect(
                                        color, Offset(x - bodyW / 2, yTop), Size(bodyW, h),
                                        style = Stroke(width = max(1f, bodyW * 0.18f)),
                                    ) else drawRect(color, Offset(x - bodyW / 2, yTop), Size(bodyW, h))
                                    else -> Unit
                                }
                            }
                        }
                    }
                }

                // The line style joins the visible closes in the rise color, whatever each bar's
                // direction.
                if (candleStyle == FxCandleStyle.LINE) {
                    val path = Path()
                    vis.forEachIndexed { i, bar ->
                        val x = xOf(i)
                        if (i == 0) path.moveTo(x, mainY(bar.close)) else path.lineTo(x, mainY(bar.close))
                    }
                    drawPath(path, color = upC, style = Stroke(width = 1.6f * density))
                }

                // 主图均线 + 左上角数值
                if (prefs.maMain && maFlat.isNotEmpty()) {
                    // MA labels run left to right along the top of the main panel, each starting
                    // 7dp after the previous label's measured width.
                    var labelX = pad + 6 * density
                    maFlat.forEachIndexed { idx, ma ->
                        val color = MaColors[idx % MaColors.size]
                        val p = Path()
                        var started = false
                        // Null MA values are skipped; the path starts at the first non-null value
                        // and joins later values across any gaps.
                        ma.second.forEachIndexed { i, v ->
                            if (v != null) {
                                val x = xOf(i)
                                if (!started) { p.moveTo(x, mainY(v)); started = true } else p.lineTo(x, mainY(v))
                            }
                        }
                        if (started) drawPath(p, color = color, style = Stroke(width = 1.1f * density))
                        // The label shows the last non-null visible value, or just the period when
                        // the window holds none.
                        val lastVal = ma.second.lastOrNull { it != null }
                        val lab = if (lastVal != null) "MA${ma.first} ${FxFormat.brief(lastVal)}" else "MA${ma.first}"
                        val r = measurer.measure(lab, TextStyle(color = color, fontSize = 8.sp))
                        drawText(r, topLeft = Offset(labelX, mainTop + 2 * density))
                        labelX += r.size.width + 7 * density
                    }
                }

                // 可见区最高/最低点标注
                val hiIdx = vis.indices.maxByOrNull { vis[it].high }
                val loIdx = vis.indices.minByOrNull { vis[it].low }
                // High and low labels are drawn only when they fall on different bars, so a
                // one-bar window gets neither.
                if (hiIdx != null && loIdx != null && hiIdx != loIdx) {
                    anchorLabel(
                        measurer,
                        measurer.measure(FxFormat.brief(vis[hiIdx].high), axisStyle),
                        xOf(hiIdx),
                        mainY(vis[hiIdx].high),
                        true,
                    )
                    anchorLabel(
                        measurer,
                        measurer.measure(FxFormat.brief(vis[loIdx].low), axisStyle),
                        xOf(loIdx),
                        mainY(vis[loIdx].low),
                        false,
                    )
                }

                // 成本线
                if (prefs.costLine && costLine != null && costLine in minP0..maxP0) {
                    // The cost label sits just above the dashed line at the left edge, on a
                    // rounded box sized to the measured text.
                    val y = mainY(costLine)
                    drawLine(
                        Color(0xE6B08CF0), Offset(pad, y), Offset(right, y), strokeWidth = 1.2f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f)),
                    )
                    val r = measurer.measure(
                        "成本 " + FxFormat.dec(costLine),
                        TextStyle(color = Color(0xFFDCCBFF), fontSize = 8.5.sp),
                    )
                    drawRoundRect(
                        Color(0xE6503E78),
                        topLeft = Offset(pad, y - 13 * density),
                        size = Size(r.size.width + 8 * density, 12.5f * density),
                        cornerRadius = CornerRadius(3 * density),
                    )
                    drawText(r, topLeft = Offset(pad + 4 * density, y - 12 * density))
                }

                // 最新价线 + 右侧价格标签
                val last = vis.last()
                // The dashed line and tag follow the direction of the last visible bar, not
                // necessarily the newest bar, and the tag sits in the right axis strip at the same
                // y.
                if (prefs.lastLine) {
                    val y = mainY(last.close)
                    val c = if (last.close >= last.open) upC else downC
                    drawLine(
                        c.copy(alpha = 0.8f), Offset(pad, y), Offset(right, y), strokeWidth = 1f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)),
                    )
                    val r = measurer.measure(
                        FxFormat.dec(last.close),
                        TextStyle(color = Color.White, fontSize = 8.5.sp, fontWeight = FontWeight.Bold),
                    )
                    drawRoundRect(
                        c,
                        topLeft = Offset(right + 2 * density, y - 7 * density),
                        size = Size(r.size.width + 7 * density, 14 * density),
                        cornerRadius = CornerRadius(3 * density),
                    )
                    drawText(r, topLeft = Offset(right + 5.5f * density, y - 6 * density))
                }

                // 副图面板（等分）
                if (nSub > 0) {
                    // Panel example: mainBottom 361, gap 6 and subSlot 114 give panel tops at 367
                    // and 487. Only the VOL panel receives the volume MA overlay.
                    subPlots.forEachIndexed { pi, sp ->
                        val slotTop = mainBottom + gap + (subSlot + gap) * pi
                        drawSubPlot(
                            sp, measurer,
                            slotTop, slotTop + subSlot,
                            pad, right, startIdx, vis.size,
                            barFullW, bodyW,
                            upC, downC,
                            if (sp.kind == FxSubIndicator.VOL) volMaResolved else null,
                            dark,
                        )
                    }
                }

                // 底部日期
                for (t in ticks) {
                    // Each date label starts at the left edge of its tick's slot, inside the
                    // bottom axis strip.
                    val x = xOf(t)
                    drawText(
                        measurer, FxFormat.dayAndWeek(vis[t].date),
                        topLeft = Offset(x - barFullW / 2f, size.height - axisPx + 1 * density),
                        style = TextStyle(color = axisText, fontSize = 8.sp),
                    )
                }

                // ── 十字线（选中蜡烛竖线 + 收盘价横线） ────────
                if (selected != null && selected in startIdx until endIdx) {
                    // selected is an absolute bar index; it is drawn only while inside the window,
                    // converted here to a slot index, and its horizontal line marks that bar's
                    // close.
                    val i = selected - startIdx
                    val x = xOf(i)
                    drawLine(crossColor, Offset(x, mainTop), Offset(x, size.height - axisPx), strokeWidth = 1f)
                    val py = mainY(vis[i].close)
                    drawLine(crossColor, Offset(pad, py), Offset(right, py), strokeWidth = 1f)
                }
            }
        }
}

// ── 绘制 ────────────────────────────────────────────────

private fun DrawScope.drawSubPlot(
    plot: SubPlot,
    tm: TextMeasurer,
    sTop: Float,
    sBottom: Float,
    left: Float,
    right: Float,
    start: Int,
    visCount: Int,
    step: Float,
    bodyW: Float,
    upColor: Color,
    downColor: Color,
    volMa: List<Pair<Int, List<Double?>>>?,
    dark: Boolean,
) {
    // Draws one indicator panel between sTop and sBottom for slots start until start + visCount,
    // using the main chart's slot width so its bars line up under the candles.
    val gridColor = if (dark) GridColor else GridColorLight
    val axisText = if (dark) AxisTextColor else AxisTextColorLight
    val h = sBottom - sTop
    // Panels 2 px high or less are skipped.
    if (h <= 2f) return

    // The value range is taken over the whole series, not only the visible slice, so a panel's
    // scale stays fixed while panning.
    val all = buildList<Double?> {
        for (line in plot.lines) addAll(line.values)
        plot.bars?.values?.let { addAll(it) }
        plot.dots?.values?.let { addAll(it) }
    }.filterNotNull()
    var lo: Double
    var hi: Double
    // fixedRange overrides the data; otherwise zeroBase widens an all-positive or all-negative
    // range to include 0 so the zero line stays on screen.
    if (plot.fixedRange != null) {
        lo = plot.fixedRange.first
        hi = plot.fixedRange.second
    } else {
        lo = all.minOrNull() ?: 0.0
        hi = all.maxOrNull() ?: 1.0
        if (plot.zeroBase) {
            if (lo > 0.0) lo = 0.0
            if (hi < 0.0) hi = 0.0
        }
    }
    // A flat or empty series gets a unit span so yOf never divides by zero.
    if (hi - lo < 1e-9) hi = lo + 1.0
    // 上下各留 8% 余量
    val margin = (hi - lo) * 0.08
    // Margin example: lo 0 and hi 100 give margin 8, lo -8 and span 116, so 0 and 100 sit 8%
    // inside the panel edges.
    lo -= margin
    val span = hi + margin - lo

    fun xOf(i: Int): Float = left + i * step + step / 2f
    // yOf maps lo to sBottom and lo + span to sTop.
    fun yOf(v: Double): Float = sBottom - ((v - lo) / span * h).toFloat()

    drawLine(gridColor, Offset(left, sTop), Offset(right, sTop), strokeWidth = 1f)

    plot.bars?.let { b ->
        val maxAbs = b.values.filterNotNull().maxOfOrNull { abs(it) } ?: 1.0
        val zeroY = yOf(0.0)
        for (i in 0 until visCount) {
            val idx = start + i
            // Indices past the end of the series, or null values, leave their slot empty.
            val v = b.values.getOrNull(idx) ?: continue
            val x = xOf(i)
            val c = when {
                // Color precedence: per-bar upFlags (a missing entry counts as up), then a fixed
                // color when signColor is off, then the value's sign.
                b.upFlags != null -> if (b.upFlags.getOrElse(idx) { true }) upColor else downColor
                !b.signColor -> b.color ?: FxChart.frost
                v >= 0.0 -> upColor
                else -> downColor
            }
            if (b.fromBottom) {
                // Example: volume 500 against a maximum of 1000 in a 100 px panel gives a 43 px
                // bar; every bar is at least 1 px tall.
                val bh = (abs(v) / maxAbs * h * 0.86f).toFloat().coerceAtLeast(1f)
                drawRect(c.copy(alpha = 0.85f), Offset(x - bodyW / 2, sBottom - bh), Size(bodyW, bh))
            } else {
                // Other bars grow from the zero line, upward for non-negative values and downward
                // for negative ones.
                val bh = abs(zeroY - yOf(v)).coerceAtLeast(1f)
                val top = if (v >= 0.0) zeroY - bh else zeroY
                drawRect(c.copy(alpha = 0.85f), Offset(x - bodyW / 2, top), Size(bodyW, bh))
            }
        }
    }

    // Each line is one path; null or missing entries are skipped and the path joins across them.
    for (line in plot.lines) {
        val path = Path()
        var started = false
        for (i in 0 until visCount) {
            val v = line.values.getOrNull(start + i) ?: continue
            val x = xOf(i)
            val y = yOf(v)
            if (!started) { path.moveTo(x, y); started = true } else path.lineTo(x, y)
        }
        if (started) drawPath(path, color = line.color, style = Stroke(width = 1.1f * density))
    }

    plot.dots?.let { d ->
        for (i in 0 until visCount) {
            // SAR dots are drawn one per visible bar that has a value, with no connecting line.
            val v = d.values.getOrNull(start + i) ?: continue
            drawCircle(d.color, radius = 1.8f * density, center = Offset(xOf(i), yOf(v)))
        }
    }

    // 成交量均线按柱高同一比例绘制
    if (volMa != null) {
        // For non-negative volumes volMax equals the bars' maxAbs, so an MA value equal to a bar's
        // volume sits exactly at that bar's top.
        val volMax = plot.bars?.values?.filterNotNull()?.maxOrNull() ?: 1.0
        volMa.forEachIndexed { idx, (_, values) ->
            val c = VolMaColors[idx % VolMaColors.size]
            val path = Path()
            var started = false
            for (i in 0 until visCount) {
                val v = values.getOrNull(start + i) ?: continue
                val x = xOf(i)
                val y = sBottom - (v / volMax * h * 0.86f).toFloat()
                if (!started) { path.moveTo(x, y); started = true } else path.lineTo(x, y)
            }
            if (started) drawPath(path, color = c.copy(alpha = 0.9f), style = Stroke(width = 1f * density))
        }
    }

    // 标题 + 图例（放不下的图例项跳过）
    val titleX = left + 6 * density
    // The title is drawn at the panel's top-left, and legend items follow it on the same row.
    val title = tm.measure(plot.title, TextStyle(color = axisText, fontSize = 7.5.sp))
    drawText(title, topLeft = Offset(titleX, sTop + 1 * density))
    var lx = titleX + (title.size.width + 6 * density)
    // Each legend item is checked on its own, so a shorter item can still be drawn after a longer
    // one was dropped for lack of room.
    for ((text, c) in plot.legend) {
        val r = tm.measure(text, TextStyle(color = c, fontSize = 7.5.sp))
        if (r.size.width + lx < right - 2 * density) {
            drawText(r, topLeft = Offset(lx, sTop + 1 * density))
            lx += r.size.width + 6 * density
        }
    }
}

/** 在锚点上方（高点）或下方（低点）画数值标签，水平方向夹在图内 */
private fun DrawScope.anchorLabel(
    tm: TextMeasurer,
    layout: TextLayoutResult,
    x: Float,
    y: Float,
    isHigh: Boolean,
) {
    // Centres the label on x and clamps its left edge between 0 and the canvas width minus 50dp
    // and the label width, keeping it left of the price strip. Only the text is drawn; w and h
    // size the box used for placement, above the point for highs and below it for lows.
    val w = layout.size.width + 6 * density
    val h = 12 * density
    val lx = (x - w / 2f).coerceIn(0f, (size.width - 50 * density - w).coerceAtLeast(0f))
    val ry = if (isHigh) y - h - 2 * density else y + 2 * density
    drawText(layout, topLeft = Offset(lx + 3 * density, ry + 1 * density))
}

// ── 指标计算 ─────────────────

private fun ema(values: List<Double>, period: Int): List<Double> {
    // Exponential average seeded with the first value, so every index gets a value. Period 12
    // gives k = 2/13, about 0.154, so a previous 10 and an input of 11.3 give about 10.2. Empty
    // input returns an empty list.
    if (values.isEmpty()) return emptyList()
    val k = 2.0 / (period + 1)
    val out = ArrayList<Double>(values.size)
    var prev = values[0]
    values.forEachIndexed { idx, v ->
        val e = if (idx == 0) v else v * k + prev * (1 - k)
        prev = e
        out.add(e)
    }
    return out
}

/**
 * Simple average of the last period values, null for the first period - 1 entries: period 5 gives
 * its first value at index 4. Each window is summed afresh.
 */
private fun sma(values: List<Double>, period: Int): List<Double?> {
    val out = ArrayList<Double?>(values.size)
    for (i in values.indices) {
        if (i < period - 1) out.add(null)
        else out.add(values.subList(i - period + 1, i + 1).sum() / period)
    }
    return out
}

/** 通达信式递推平滑 Y=(M*X+(N-M)*Y')/N；空值处保持上一值 */
private fun cma(values: List<Double?>, n: Int, m: Int = 1): List<Double?> {
    val out = ArrayList<Double?>(values.size)
    var y: Double? = null
    for (b in values) {
        y = when {
            // Weight m goes to the new value and n - m to the previous result: with n = 3, m = 1,
            // previous 50 and input 80 give (80 + 100) / 3 = 60. Leading nulls stay null until the
            // first value, which seeds the result unchanged.
            b != null && y != null -> (m * b + (n - m) * y) / n
            b != null -> b
            else -> y                                            // 空值：保持上一值
        }
        out.add(y)
    }
    return out
}

/**
 * DIF is EMA12 minus EMA26 of the closes, DEA is EMA9 of DIF, and the histogram is twice their
 * difference; all three have a value from the first bar, because ema seeds with the first value.
 */
private fun macd(bars: List<KLine>): MacdSeries {
    val c = bars.map { it.close }
    val ema12 = ema(c, 12); val ema26 = ema(c, 26)
    val dif = c.indices.map { ema12[it] - ema26[it] }
    val dea = ema(dif, 9)
    val hist = dif.indices.map { (dif[it] - dea[it]) * 2 }
    return MacdSeries(dif, dea, hist)
}

/**
 * Highest of the last n values, null until n values exist.
 */
private fun hhv(vals: List<Double>, n: Int): List<Double?> {
    val out = ArrayList<Double?>(vals.size)
    for (i in vals.indices) {
        if (i < n - 1) out.add(null)
        else out.add(vals.subList(i - n + 1, i + 1).max())
    }
    return out
}

/**
 * Lowest of the last n values, null until n values exist.
 */
private fun llv(vals: List<Double>, n: Int): List<Double?> {
    val out = ArrayList<Double?>(vals.size)
    for (i in vals.indices) {
        if (i < n - 1) out.add(null)
        else out.add(vals.subList(i - n + 1, i + 1).min())
    }
    return out
}

/** KDJ：RSV=(C-LLV(L,n))/(HHV(H,n)-LLV(L,n))*100；K=平滑(RSV)，D=平滑(K)；J=3K-2D */
private fun kdjBars(bars: List<KLine>, n: Int = 9, smooth: Int = 3): Triple<List<Double?>, List<Double?>, List<Double?>> {
    // hh and ll share the n-bar window, so RSV is null for the first n - 1 bars and cma keeps K
    // and D null until the first RSV appears.
    val hh = hhv(bars.map { it.high }, n)
    val ll = llv(bars.map { it.low }, n)
    val rsv = bars.indices.map { i ->
        val h = hh[i]; val l = ll[i]
        if (h != null && l != null) {
            val denom = h - l
            // A window with no range gives RSV 50. Example: low 8, high 12 and close 11 give RSV
            // 75.
            if (denom < 1e-9) 50.0 else 100 * ((bars[i].close - l) / denom)
        } else null
    }
    val k = cma(rsv, smooth)
    val d = cma(k, smooth)
    // J is null until both K and D exist: K 60 and D 50 give J 80.
    val j = k.indices.map { i -> k[i]?.let { kv -> d[i]?.let { dv -> 3 * kv - 2 * dv } } }
    return Triple(k, d, j)
}

/** RSI：SMA(涨幅,n)/SMA(|变动|,n)*100 */
private fun rsiBars(bars: List<KLine>, n: Int): List<Double?> {
    val c = bars.map { it.close }
    val up = c.indices.map { i -> if (i == 0) 0.0 else max(c[i] - c[i - 1], 0.0) }
    val abs = c.indices.map { i -> if (i == 0) 0.0 else kotlin.math.abs(c[i] - c[i - 1]) }
    val su = sma(up, n); val sa = sma(abs, n)
    // The first bar counts as no change. Example with n 6: an average gain of 0.3 and an average
    // absolute change of 0.5 give 60; a window with no movement gives null.
    return su.indices.map { i -> su[i]?.let { a -> sa[i]?.let { b -> if (b < 1e-9) null else a / b * 100 } } }
}

/** 威廉 WR：(HHV-C)/(HHV-LLV)*100 */
private fun wrBars(bars: List<KLine>, n: Int): List<Double?> {
    val hh = hhv(bars.map { it.high }, n)
    val ll = llv(bars.map { it.low }, n)
    return bars.indices.map { i ->
        val h = hh[i]; val l = ll[i]
        // A close at the window high gives 0 and a close at the low gives 100; a flat window gives
        // null.
        if (h != null && l != null && h - l >= 1e-9) (h - bars[i].close) / (h - l) * 100 else null
    }
}

/** 乖离率 BIAS：(C-MA)/MA*100 */
private fun biasBars(bars: List<KLine>, n: Int): List<Double?> =
    sma(bars.map { it.close }, n).let { ma ->
        bars.indices.map { i -> ma[i]?.let { m -> if (m < 1e-9) null else (bars[i].close - m) / m * 100 } }
    }

/** CCI(n) = (TP-MA)/(0.015×MD)，TP=(H+L+C)/3 */
private fun cciBars(bars: List<KLine>, n: Int = 14): List<Double?> {
    val tp = bars.map { (it.high + it.low + it.close) / 3 }
    val ma = sma(tp, n)
    return bars.indices.map { i ->
        val m = ma[i] ?: return@map null
        // ma is non-null only from index n - 1, so this window is always full.
        val win = tp.subList(i - n + 1, i + 1)
        // md is the mean absolute deviation from the window average; zero deviation yields 0.
        val md = win.map { kotlin.math.abs(it - m) }.sum() / n
        if (md < 1e-9) 0.0 else (tp[i] - m) / (0.015 * md)
    }
}

/** OBV：收盘涨加量/跌减量，累积能量潮 */
private fun obvBars(bars: List<KLine>): List<Double> {
    // The first bar starts the total at 0, and unchanged closes leave it as is.
    val out = ArrayList<Double>(bars.size)
    var acc = 0.0
    bars.forEachIndexed { i, b ->
        if (i > 0) {
            val prev = bars[i - 1].close
            acc += when {
                b.close > prev -> b.volume
                b.close < prev -> -b.volume
                else -> 0.0
            }
        }
        out.add(acc)
    }
    return out
}

/** TR 真实波幅序列：H-L 与 |H-昨收| 与 |L-昨收| 取大（首根=H-L） */
private fun trBars(bars: List<KLine>): List<Double> =
    bars.indices.map { i ->
        val b = bars[i]
        // Gaps count: previous close 10 with high 11.2 and low 10.8 give max(0.4, 1.2, 0.8) = 1.2.
        if (i == 0) b.high - b.low
        else {
            val pc = bars[i - 1].close
            max(b.high - b.low, max(kotlin.math.abs(b.high - pc), kotlin.math.abs(b.low - pc)))
        }
    }

/** ATR(n) = SMA(TR,n) */
private fun atrBars(bars: List<KLine>, n: Int = 14): List<Double?> = sma(trBars(bars), n)

/** DMI(n,m) = (+DI, -DI, ADX)：+DM/-DM 与 TR 各取 SMA(n)，DI = DM/TR×100；
 *  DX = |+DI-(-DI)|/(+DI+(-DI))×100，无法计算时沿用上一个 DX；ADX = SMA(DX,m) */
private fun dmiBars(bars: List<KLine>, n: Int = 14, m: Int = 6): Triple<List<Double?>, List<Double?>, List<Double?>> {
    // Only the larger of the up move and the down move counts, and only if positive; ties and
    // inside bars count 0 on both sides.
    val pdm = ArrayList<Double>(bars.size); val mdm = ArrayList<Double>(bars.size)
    bars.forEachIndexed { i, b ->
        if (i == 0) { pdm.add(0.0); mdm.add(0.0) }
        else {
            val p = bars[i - 1]
            val up = b.high - p.high; val dn = p.low - b.low
            pdm.add(if (up > 0 && up > dn) up else 0.0)
            mdm.add(if (dn > 0 && dn > up) dn else 0.0)
        }
    }
    val tr = sma(trBars(bars), n)
    val sp = sma(pdm, n); val sm = sma(mdm, n)
    // DI is null until the three averages are full, from index n - 1, or when the average TR is
    // near 0.
    val pdi = bars.indices.map { i -> tr[i]?.let { t -> sp[i]?.let { v -> if (t < 1e-9) null else v / t * 100 } } }
    val mdi = bars.indices.map { i -> tr[i]?.let { t -> sm[i]?.let { v -> if (t < 1e-9) null else v / t * 100 } } }
    val dx = ArrayList<Double>(bars.size)
    // dxv starts at 0.0 and carries the last computable DX forward, so bars before DI exists enter
    // the ADX average as 0.
    var dxv = 0.0
    for (i in bars.indices) {
        val a = pdi[i]; val b = mdi[i]
        if (a != null && b != null && !(a + b < 1e-9)) dxv = kotlin.math.abs(a - b) / (a + b) * 100
        dx.add(dxv)
    }
    return Triple(pdi, mdi, sma(dx, m))
}

/** MTM 动量(n,m) = C - C(n前)；MTMMA = SMA(MTM,m) */
private fun mtmBars(bars: List<KLine>, n: Int = 12, m: Int = 6): Pair<List<Double?>, List<Double?>> {
    val c = bars.map { it.close }
    // MTM is null for the first n bars; the average treats those nulls as 0, so it has values from
    // index m - 1.
    val mtm = c.indices.map { i -> if (i < n) null else c[i] - c[i - n] }
    return mtm to sma(mtm.map { it ?: 0.0 }, m)
}

/** BOLL(n,P)：MID=MA(C,n)，±P×std（总体 std） */
private fun bollBars(bars: List<KLine>, n: Int = 20, p: Double = 2.0): Triple<List<Double?>, List<Double?>, List<Double?>> {
    val c = bars.map { it.close }
    val mid = sma(c, n)
    val up = ArrayList<Double?>(c.size); val lb = ArrayList<Double?>(c.size)
    for (i in c.indices) {
        val m = mid[i]
        if (m == null) { up.add(null); lb.add(null); continue }
        var s = 0.0; for (v in c.subList(i - n + 1, i + 1)) s += (v - m) * (v - m)
        // Population deviation, dividing by n, times p: closes 9, 10 and 11 with n 3 give mid 10
        // and a band of √(2/3) × 2, about 1.63.
        val sd = sqrt(s / n) * p
        up.add(m + sd); lb.add(m - sd)
    }
    return Triple(mid, up, lb)
}

/** SAR 抛物线转向(af0,step,maxAf) → 每根的 SAR 值（画点） */
private fun sarBars(bars: List<KLine>, af0: Double = 0.02, step: Double = 0.02, maxAf: Double = 0.2): List<Double?> {
    // With fewer than two bars there is no starting direction, so every entry is null.
    if (bars.size < 2) return List(bars.size) { null }
    val res = arrayOfNulls<Double>(bars.size)
    // The first two closes set the starting direction; the first SAR is bar 0's low when long or
    // its high when short.
    var longPos = bars[1].close >= bars[0].close
    var af = af0
    var extreme = if (longPos) bars[0].high else bars[0].low
    var sar = if (longPos) bars[0].low else bars[0].high   // 多头起点取低、空头起点取高
    res[0] = sar
    for (i in 1 until bars.size) {
        // prev is the next SAR candidate, sar + af × (extreme − sar): sar 10, extreme 12 and af
        // 0.04 give 10.08.
        val prev = sar + af * (extreme - sar)
        if (longPos) {
            if (bars[i].low < prev) {   // 跌破 SAR：转空
                // On reversal the SAR jumps to the old extreme, the extreme restarts at this bar
                // and af resets to af0.
                longPos = false; sar = extreme; extreme = bars[i].low; af = af0
            } else {
                // Each new extreme raises af by step up to maxAf; with the defaults it goes 0.02,
                // 0.04 and so on, reaching 0.2 after nine new extremes.
                if (bars[i].high > extreme) { extreme = bars[i].high; af = min(af + step, maxAf) }
                sar = min(prev, min(bars[i - 1].low, if (i > 1) bars[i - 2].low else bars[i - 1].low))   // 不高于前两根的低点
            }
        } else {
            if (bars[i].high > prev) {  // 突破 SAR：转多
                longPos = true; sar = extreme; extreme = bars[i].high; af = af0
            } else {
                if (bars[i].low < extreme) { extreme = bars[i].low; af = min(af + step, maxAf) }
                // The short side mirrors the long side: the SAR is kept no lower than the prior
                // two highs.
                sar = max(prev, max(bars[i - 1].high, if (i > 1) bars[i - 2].high else bars[i - 1].high))
            }
        }
        res[i] = sar
    }
    return res.toList()
}

private fun amountBars(bars: List<KLine>): List<Double> = bars.map { it.volume * 100 * it.close }

/**
 * Legend text for the last non-null entry, or "--" when there is none.
 */
private fun lastText(v: List<Double?>, fmt: (Double) -> String): String =
    (v.lastOrNull { it != null })?.let { fmt(it) } ?: "--"

/**
 * Every FxSubIndicator maps to one SubPlot whose series hold one entry per bar, so drawSubPlot can
 * read them by absolute bar index.
 */
private fun buildSub(kind: FxSubIndicator, bars: List<KLine>): SubPlot = when (kind) {
    FxSubIndicator.VOL -> {
        // The MA5/MA10 lines are drawn by drawSubPlot's volMa overlay, at the bars' own scale.
        SubPlot(kind, "VOL", bars = SubBars(bars.map { it.volume }, bars.map { it.close >= it.open }, fromBottom = true),
            legend = listOf(
                "MA5:" + lastText(sma(bars.map { it.volume }, 5)) { FxFormat.vol(it) } to VolMaColors[0],
                "MA10:" + lastText(sma(bars.map { it.volume }, 10)) { FxFormat.vol(it) } to VolMaColors[1],
            ))
    }
    // upFlags are supplied, so drawSubPlot colors each amount bar by that bar's direction, ahead
    // of the color given here.
    FxSubIndicator.AMOUNT -> SubPlot(kind, "AMOUNT",
        bars = SubBars(amountBars(bars), bars.map { it.close >= it.open }, color = Color(0xFFF2C14E)),
        legend = listOf(lastText(amountBars(bars)) { FxFormat.brief(it) } to Color(0xFFF2C14E)))
    FxSubIndicator.MACD -> {
        val m = macd(bars)
        SubPlot(kind, "MACD(12,26,9)", listOf(
            SubLine("DIF", MaColors[0], m.dif),
            SubLine("DEA", MaColors[1], m.dea),
        ), SubBars(m.hist, signColor = true),
            zeroBase = true,
            legend = listOf(
                "DIF:" + lastText(m.dif) { FxFormat.dec(it, 3) } to MaColors[0],
                "DEA:" + lastText(m.dea) { FxFormat.dec(it, 3) } to MaColors[1],
                "MACD:" + lastText(m.hist) { FxFormat.dec(it, 3) } to FxChart.frost,
            ))
    }
    // KDJ and SKDJ share kdjBars and differ only in the smoothing factor (3 or 5), the title and
    // the fixed range.
    FxSubIndicator.KDJ, FxSubIndicator.SKDJ -> run {
        val skdj = kind == FxSubIndicator.SKDJ
        val smooth = if (skdj) 5 else 3
        val (k, d, j) = kdjBars(bars, 9, smooth)
        SubPlot(kind, if (skdj) "SKDJ(9,5)" else "KDJ(9,3,3)",
            listOf(
                SubLine("K", MaColors[0], k),
                SubLine("D", MaColors[1], d),
                SubLine("J", MaColors[2], j)),
            fixedRange = if (skdj) 0.0 to 100.0 else -20.0 to 120.0,
            legend = listOf(
                "K:" + lastText(k) { FxFormat.dec(it, 2) } to MaColors[0],
                "D:" + lastText(d) { FxFormat.dec(it, 2) } to MaColors[1],
                "J:" + lastText(j) { FxFormat.dec(it, 2) } to MaColors[2],
            ))
    }
    FxSubIndicator.RSI -> {
        val r6 = rsiBars(bars, 6); val r12 = rsiBars(bars, 12); val r24 = rsiBars(bars, 24)
        SubPlot(kind, "RSI(6,12,24)", listOf(
            SubLine("6", MaColors[0], r6),
            SubLine("12", MaColors[1], r12),
            SubLine("24", MaColors[2], r24)),
            fixedRange = 0.0 to 100.0,
            legend = listOf(
                "RSI6:" + lastText(r6) { FxFormat.dec(it, 2) } to MaColors[0],
                "RSI12:" + lastText(r12) { FxFormat.dec(it, 2) } to MaColors[1],
                "RSI24:" + lastText(r24) { FxFormat.dec(it, 2) } to MaColors[2],
            ))
    }
    FxSubIndicator.WR -> {
        val w6 = wrBars(bars, 6); val w10 = wrBars(bars, 10)
        SubPlot(kind, "WR(6,10)", listOf(
            SubLine("WR6", MaColors[0], w6),
            SubLine("WR10", MaColors[1], w10)),
            fixedRange = 0.0 to 100.0,
            legend = listOf(
                "WR6:" + lastText(w6) { FxFormat.dec(it, 2) } to MaColors[0],
                "WR10:" + lastText(w10) { FxFormat.dec(it, 2) } to MaColors[1],
            ))
    }
    FxSubIndicator.BIAS -> {
        val b6 = biasBars(bars, 6); val b12 = biasBars(bars, 12); val b24 = biasBars(bars, 24)
        SubPlot(kind, "BIAS(6,12,24)", listOf(
            SubLine("6", MaColors[0], b6),
            SubLine("12", MaColors[1], b12),
            SubLine("24", MaColors[2], b24)),
            zeroBase = true,
            legend = listOf(
                "BIAS6:" + lastText(b6) { FxFormat.dec(it, 2) } to MaColors[0],
                "BIAS12:" + lastText(b12) { FxFormat.dec(it, 2) } to MaColors[1],
                "BIAS24:" + lastText(b24) { FxFormat.dec(it, 2) } to MaColors[2],
            ))
    }
    FxSubIndicator.CCI -> run {
        val cci = cciBars(bars, 14)
        SubPlot(kind, "CCI(14)", listOf(SubLine("CCI", MaColors[2], cci)),
            zeroBase = true,
            legend = listOf("CCI:" + lastText(cci) { FxFormat.dec(it, 2) } to MaColors[2]))
    }
    FxSubIndicator.OBV -> {
        val o = obvBars(bars)
        SubPlot(kind, "OBV", listOf(SubLine("OBV", MaColors[3], o)),
            legend = listOf("OBV:" + lastText(o) { FxFormat.vol(it) } to MaColors[3]))
    }
    FxSubIndicator.ATR -> {
        val a = atrBars(bars, 14)
        SubPlot(kind, "ATR(14)", listOf(SubLine("ATR", MaColors[1], a)),
            legend = listOf("ATR:" + lastText(a) { FxFormat.dec(it, 3) } to MaColors[1]))
    }
    FxSubIndicator.DMI -> {
        val (pdi, mdi, adx) = dmiBars(bars, 14, 6)
        SubPlot(kind, "DMI(14,6)", listOf(
            SubLine("+DI", MaColors[0], pdi),
            SubLine("-DI", MaColors[1], mdi),
            SubLine("ADX", MaColors[2], adx)),
            fixedRange = 0.0 to 100.0,
            legend = listOf(
                "+DI:" + lastText(pdi) { FxFormat.dec(it, 2) } to MaColors[0],
                "-DI:" + lastText(mdi) { FxFormat.dec(it, 2) } to MaColors[1],
                "ADX:" + lastText(adx) { FxFormat.dec(it, 2) } to MaColors[2],
            ))
    }
    FxSubIndicator.MTM -> {
        val (mtm, mtmma) = mtmBars(bars, 12, 6)
        SubPlot(kind, "MTM(12,6)", listOf(
            SubLine("MTM", MaColors[0], mtm),
            SubLine("MA", MaColors[1], mtmma)),
            zeroBase = true,
            legend = listOf(
                "MTM:" + lastText(mtm) { FxFormat.dec(it, 3) } to MaColors[0],
                "MA:" + lastText(mtmma) { FxFormat.dec(it, 3) } to MaColors[1],
            ))
    }
    FxSubIndicator.BOLL -> {
        val (mid, up, lb) = bollBars(bars, 20, 2.0)
        SubPlot(kind, "BOLL(20,2)", listOf(
            SubLine("MID", MaColors[0], mid),
            SubLine("UP", MaColors[1], up),
            SubLine("LB", MaColors[2], lb)),
            legend = listOf(
                "MID:" + lastText(mid) { FxFormat.brief(it) } to MaColors[0],
                "UP:" + lastText(up) { FxFormat.brief(it) } to MaColors[1],
                "LB:" + lastText(lb) { FxFormat.brief(it) } to MaColors[2],
            ))
    }
    FxSubIndicator.SAR -> {
        val s = sarBars(bars)
        SubPlot(kind, "SAR(4)", dots = SubDots(s, Color(0xFF54A6FF)),
            legend = listOf("SAR:" + lastText(s) { FxFormat.dec(it) } to Color(0xFF54A6FF)))
    }
}

// ── 微图（自选/槽位卡片） ────────────────────────────────

@Composable
fun TrendLine(
    values: List<Double>,
    modifier: Modifier = Modifier,
    color: Color = FxChart.frost,
    fill: Boolean = true,
) {
    // At least two points are needed for a segment and a non-zero x-step divisor; shorter input
    // draws only an empty box.
    if (values.size < 2) { Box(modifier.background(Color.Transparent)); return }
    Canvas(modifier.fillMaxSize()) {
        // Scaled to its own min and max; a flat series uses a span of 1 and so sits on the bottom
        // margin.
        val mx = values.max(); val mn = values.min()
        val r = (mx - mn).let { if (it < 1e-9) 1.0 else it }
        // 上下各留 7% 边距
        fun yOf(v: Double): Float =
            (size.height - ((v - mn) / r * size.height * 0.86f + size.height * 0.07f)).toFloat()
        // Points are spread evenly, so the first sits at x 0 and the last at the right edge.
        val w = size.width / (values.size - 1)
        val p = Path()
        values.forEachIndexed { i, v ->
            val x = w * i
            if (i == 0) p.moveTo(x, yOf(v)) else p.lineTo(x, yOf(v))
        }
        if (fill) {
            // The fill closes the line down to both bottom corners and fades to transparent with a
            // vertical gradient.
            val fillPath = Path().apply {
                addPath(p); lineTo(size.width, size.height); lineTo(0f, size.height); close()
            }
            drawPath(
                fillPath,
                brush = Brush.verticalGradient(
                    listOf(
                        color.copy(alpha = 0.22f),
                        Color.Transparent,
                    ),
                ),
            )
        }
        drawPath(p, color = color, style = Stroke(width = 1.6f * density))
    }
}

/**
 * Row of small bars, one evenly wide slot per value, anchored to the bottom of a fixed-height
 * strip.
 */
@Composable
fun MiniBars(values: List<Double>, colors: List<Color>, modifier: Modifier = Modifier, height: Dp = 6.dp) {
    Canvas(
        modifier
            .fillMaxWidth()
            .height(height),
    ) {
        if (values.isEmpty()) return@Canvas
        // Each value is clamped to 0..1 and used as a fraction of the height; each bar fills 70%
        // of its slot with a 15% inset on either side, and a missing color falls back to
        // FxChart.frost.
        val w = size.width / values.size
        values.forEachIndexed { i, v ->
            val h = (v.coerceIn(0.0, 1.0) * size.height).toFloat()
            val c = colors.getOrElse(i) { FxChart.frost }
            drawRect(color = c, topLeft = Offset(i * w + w * 0.15f, size.height - h), size = Size(w * 0.7f, h))
        }
    }
}

// ── 配色（暗色为主）────────────────────────────────────

// 主图/副图高度比例
private const val RATIO_MAIN = 0.6f
/**
 * RATIO_SUB is the share of the height split among all sub-panels and RATIO_MAIN the main panel's
 * share; together they make 1.
 */
private const val RATIO_SUB = 0.4f

/**
 * MA and sub-plot line colors are picked by index modulo the list size.
 */
private val MaColors = listOf(Color(0xFFF2C14E), Color(0xFF54A6FF), Color(0xFFB08CF0), Color(0xFF6BE3C8))
/**
 * Index 0 is the MA5 color and index 1 the MA10 color, used both by the VOL legend and by the
 * overlay lines.
 */
private val VolMaColors = listOf(Color(0xFFF2C14E), Color(0xFF54A6FF))

// 暗主题网格/坐标色
private val GridColor = Color(0x14FFFFFF)
private val AxisTextColor = Color(0x99EAF3FF)
private val CrossColor = Color(0xB3FFFFFF)
private val WatermarkColor = Color(0x0DFFFFFF)

// 亮主题网格/坐标色
private val GridColorLight = Color(0x14000000)
private val AxisTextColorLight = Color(0x99000000)
private val CrossColorLight = Color(0xB3000000)
private val WatermarkColorLight = Color(0x0D000000)

// 涨停 / 跌停
private val LimitUpColor = Color(0xFFFFD75E)
private val LimitDownColor = Color(0xFF4FC3F7)

// 多线配色
private val LinePalette = listOf(
    Color(0xFFF2C14E), Color(0xFF54A6FF), Color(0xFFB08CF0), Color(0xFF6BE3C8), Color(0xFFF58BA8), Color(0xFF9BE36B),
)
