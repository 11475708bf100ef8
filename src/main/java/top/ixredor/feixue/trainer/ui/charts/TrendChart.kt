/*
 * Draws an intraday minute chart on a Compose Canvas, or a centered placeholder text when there
 * are no bars or the previous close is not positive. TrendChart keeps the first n bars and derives
 * the price range from their prices and the previous close. It defines local yP/xI mappers that
 * every drawing step (grid, curves, fill, volume bars, ticks) uses. The x axis is always laid out
 * for the full bar count, so a smaller n leaves the right part of the plot empty instead of
 * stretching the shown bars. Private helpers supply the lunch-break divider position, the tick
 * indexes and the last-price tag.
 */
package top.ixredor.feixue.trainer.ui.charts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.data.MinBar
import top.ixredor.feixue.trainer.ui.theme.FxChart

/**
 * 分时图。
 *
 * 上半：分时曲线 + 昨收虚线 + 均价线 + 渐变填充 + 午休分隔线
 *      + 右侧百分比刻度（相对昨收 -2%~+2% 五档，横向网格线）+ 末价引线 + 价格标签
 * 下半：同区间量柱
 * 底部：时间刻度
 * n = 显示的分钟数（限制在 1..数据长度）。
 */
@Composable
fun TrendChart(
    bars: List<MinBar>,
    prevClose: Double,
    n: Int,
    modifier: Modifier = Modifier,
    upIsRed: Boolean = true,
) {
    // The early return matters later: shown.last() would throw on an empty list, and the
    // percentage ticks and color choices all measure against prevClose.
    if (bars.isEmpty() || prevClose <= 0.0) {
        Box(modifier.fillMaxSize().background(FxChart.bg), contentAlignment = Alignment.Center) {
            Text("暂无分时数据", color = FxChart.textFaint, fontSize = 13.sp)
        }
        return
    }
    val measurer = rememberTextMeasurer()
    // With upIsRed = false the two theme colors swap, so rising values get FxChart.down's color.
    val UP = if (upIsRed) FxChart.up else FxChart.down
    val DOWN = if (upIsRed) FxChart.down else FxChart.up
    val total = bars.size
    // n is clamped so at least one bar is shown, which keeps shown.last() and xI(last - 1) valid;
    // with 240 bars, n = 0 shows 1 and n = 500 shows 240.
    val last = n.coerceIn(1, total)
    val shown = bars.take(last)

    Canvas(modifier.fillMaxSize().background(FxChart.bg)) {
        val w = size.width
        val h = size.height
        // Below 80dp in either dimension nothing is drawn, and the background is left blank.
        if (h < 80.dp.toPx() || w < 80.dp.toPx()) return@Canvas

        val padL = 4.dp.toPx()
        // 右侧留 44dp 给百分比刻度与末价标签。
        val padR = 44.dp.toPx()
        val padT = 8.dp.toPx()
        // Example at density 1 with h = 400px: 400 - 96 - 18 = 286px is the price baseline; volume
        // bars then span 294px to 386px.
        val priceH = h - 0.24f * h - 18.dp.toPx()   // 价格区底边
        val volTop = priceH + 8.dp.toPx()
        val volBottom = h - 14.dp.toPx()
        val plotW = (w - padL - padR).coerceAtLeast(1f)

        // 价格范围（包含昨收，上下各留 8% 余量）
        val highs = shown.map { it.price }
        // Including prevClose keeps the dashed previous-close line inside the range; shown is
        // non-empty here, so the null fallbacks are not reached.
        val hi = maxOf(highs.maxOrNull() ?: prevClose, prevClose)
        val lo = minOf(highs.minOrNull() ?: prevClose, prevClose)
        // The floor keeps the range non-zero when every shown price equals prevClose.
        val span = (hi - lo).coerceAtLeast(1e-6)
        val pad = span * 0.08
        val maxP = hi + pad
        val minP = lo - pad

        // Linear map with minP at priceH and maxP at padT; for minP = 9.8 and maxP = 10.2, a price
        // of 10.0 lands halfway between them.
        fun yP(p: Double) = priceH - ((p - minP) / (maxP - minP).coerceAtLeast(1e-9) * (priceH - padT)).toFloat()

        // Slots are spread over total - 1 gaps, so bar i sits at the same x whatever n is; a
        // single bar is centered.
        fun xI(i: Int): Float = if (total <= 1) padL + plotW / 2f else padL + i * (plotW / (total - 1))

        // 右侧刻度：相对昨收 -2,-1,0,+1,+2 %，超出价格范围的跳过
        for (t in listOf(-2.0, -1.0, 0.0, 1.0, 2.0)) {
            val pv = prevClose * (1 + t / 100.0)
            // Example: prevClose 10 with a range of about 9.95..10.05 keeps only the 0% line,
            // because ±1% (9.9 and 10.1) falls outside it.
            if (pv < minP || pv > maxP) continue
            val y = yP(pv)
            drawLine(FxChart.grid, Offset(padL, y), Offset(padL + plotW, y), 0.5.dp.toPx())
            // Negative levels get their minus sign from the number itself; only positive ones need
            // an explicit "+".
            drawText(
                measurer, "${if (t > 0) "+" else ""}${t.toInt()}%",
                topLeft = Offset(padL + plotW + 3.dp.toPx(), y - 6.dp.toPx()),
                style = TextStyle(color = FxChart.textFaint, fontSize = 9.sp),
            )
        }

        // 昨收虚线
        val yPrev = yP(prevClose)
        drawLine(
            FxChart.textFaint, Offset(padL, yPrev), Offset(padL + plotW, yPrev),
            0.8.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)),
        )

        // 午休分隔线（跨越 11:30~13:00 的相邻两分钟取中点）
        lunchX(bars, ::xI)?.let { xl ->
            drawLine(FxChart.hairline, Offset(xl, padT), Offset(xl, volBottom), 0.8.dp.toPx())
        }

        // A last price equal to prevClose counts as up.
        val lineColor = if (shown.last().price >= prevClose) UP else DOWN

        // 渐变填充
        val fill = Path().apply {
            shown.forEachIndexed { i, b -> if (i == 0) moveTo(xI(i), yP(b.price)) else lineTo(xI(i), yP(b.price)) }
            // The outline drops to the price baseline under the last shown bar and returns under
            // the first, so the gradient fills the area below the curve.
            lineTo(xI(last - 1), priceH)
            lineTo(xI(0), priceH)
            close()
        }
        drawPath(
            fill,
            Brush.verticalGradient(
                colors = listOf(lineColor.copy(alpha = 0.28f), lineColor.copy(alpha = 0.02f)),
                startY = padT, endY = priceH,
            ),
        )

        // 价格线
        val pPath = Path().apply {
            shown.forEachIndexed { i, b -> if (i == 0) moveTo(xI(i), yP(b.price)) else lineTo(xI(i), yP(b.price)) }
        }
        drawPath(pPath, lineColor, style = Stroke(width = 1.6.dp.toPx()))

        // 均价线
        val avgPath = Path().apply {
            shown.forEachIndexed { i, b -> if (i == 0) moveTo(xI(i), yP(b.avg)) else lineTo(xI(i), yP(b.avg)) }
        }
        drawPath(avgPath, Color(0xFFF2C14E), style = Stroke(width = 1.2.dp.toPx()))

        // 末价引线 + 右侧价格标签
        val yLast = yP(shown.last().price)
        drawLine(lineColor.copy(alpha = 0.5f), Offset(padL, yLast), Offset(padL + plotW, yLast), 0.6.dp.toPx())
        drawPriceTag(measurer, shown.last().price, yLast, padL + plotW, lineColor)

        // 量柱
        val maxVol = shown.maxOf { it.volume }.coerceAtLeast(1L)
        // Width is 62% of one slot, computed from total so it matches xI spacing.
        val barW = (plotW / total * 0.62f)
        // Heights scale against the largest shown volume, floored at 1 so all-zero volumes give
        // flat bars instead of a division by zero.
        shown.forEachIndexed { i, b ->
            val vh = (b.volume.toFloat() / maxVol) * (volBottom - volTop)
            drawRect(
                (if (b.price >= prevClose) UP else DOWN).copy(alpha = 0.75f),
                Offset(xI(i) - barW / 2f, volBottom - vh), Size(barW, vh),
            )
        }

        // 时间刻度：只标已显示部分内的下标
        val ticks = timeTicks(total)
        // Tick positions come from the full length and are then filtered, so labels appear only
        // under bars already drawn.
        ticks.filter { it.index < last }.forEach { tk ->
            // 四位时间 "HHmm" 展示为 "HH:mm"，其余原样。
            val raw = bars[tk.index].time
            val label = if (raw.length == 4) "${raw.substring(0, 2)}:${raw.substring(2)}" else raw
            drawText(
                measurer, label,
                topLeft = Offset(xI(tk.index) - 14.dp.toPx(), volBottom + 2.dp.toPx()),
                style = TextStyle(color = FxChart.textFaint, fontSize = 9.sp),
            )
        }
    }
}

/** 时间刻度下标：取总长度的 0、25%、50%、75% 与末尾位置。 */
private fun timeTicks(total: Int): List<Tick> {
    // 0.999 makes the last tick fall just short of the end: for total = 241 the indexes are 0, 60,
    // 120, 180, 239. For total = 1 all five are 0.
    return listOf(0f, 0.25f, 0.5f, 0.75f, 0.999f).map { f -> Tick((f * (total - 1)).toInt()) }
}

/** 午休分隔线的 X 坐标：前一分钟不晚于 11:30、后一分钟不早于 13:00 时取两者中点。 */
private fun lunchX(bars: List<MinBar>, xI: (Int) -> Float): Float? {
    // Checks adjacent pairs only and returns the first gap found, or null if no pair spans the
    // break.
    for (i in 0 until bars.lastIndex) {
        val a = bars[i].time
        val b = bars[i + 1].time
        // Plain string comparison orders times correctly only for equal-length, zero-padded "HHmm"
        // values.
        if (a <= "1130" && b >= "1300") return (xI(i) + xI(i + 1)) / 2f
    }
    return null
}

private fun DrawScope.drawPriceTag(measurer: TextMeasurer, price: Double, y: Float, rightEdge: Float, color: Color) {
    val txt = String.format("%.2f", price)
    val style = TextStyle(color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    val tl = measurer.measure(txt, style)
    val tagW = tl.size.width + 8.dp.toPx()
    val tagH = tl.size.height + 4.dp.toPx()
    val topPad = 4.dp.toPx()
    if (size.height <= topPad + tagH) return   // 高度放不下则整牌省略
    val x = rightEdge + 1.dp.toPx()
    val margin = 2.dp.toPx()               // 垂直边距保证完整在画布内
    // The upper bound is floored at margin so the coerceIn range never inverts on a short canvas.
    val y0 = (y - tagH / 2f).coerceIn(margin, (size.height - tagH - margin).coerceAtLeast(margin))
    drawRect(color, Offset(x, y0), Size(tagW, tagH))
    drawText(measurer, txt, topLeft = Offset(x + 4.dp.toPx(), y0 + 2.dp.toPx()), style = style)
}

private fun volText(v: Long): String = when {
    v >= 1_0000_0000 -> "%.2f亿".format(v / 1e8)
    v >= 1_0000 -> "%.2f万".format(v / 1e4)
    else -> v.toString()
}
