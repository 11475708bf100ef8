/*
 * Two bottom-sheet settings dialogs, one for chart options and one for in-game controls, built on
 * a shared shell. Each sheet copies its values from AppStore into remembered local state when
 * first shown, and all edits change only those drafts. Only the footer save button writes the
 * drafts back to AppStore and then closes the sheet; the scrim tap and the ✕ button call onDismiss
 * directly, so the edits are dropped. SheetShell supplies the scrim, the title bar, the scrolling
 * body and the pinned footer, and SheetSection draws the group headings inside the body. The chart
 * sheet also draws candle-style icons on a Canvas and opens an option dialog while its picker
 * state is "count".
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.ixredor.feixue.trainer.core.FxCandleStyle
import top.ixredor.feixue.trainer.core.FxSubIndicator
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.ui.components.FxOptionDialog
import top.ixredor.feixue.trainer.ui.components.FxPills
import top.ixredor.feixue.trainer.ui.components.FxPrimaryButton
import top.ixredor.feixue.trainer.ui.components.FxSetCell
import top.ixredor.feixue.trainer.ui.components.FxSetItem
import top.ixredor.feixue.trainer.ui.components.FxSwitch
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

/**
 * Shared by the style tiles, the sub-indicator rows and the vibration row, so their corners match.
 */
private val BlockShape = RoundedCornerShape(10.dp)

@Composable
fun ChartSetupSheet(onDismiss: () -> Unit) {
    // remember seeds each draft once from AppStore; later AppStore changes do not reach a sheet
    // that is already open. The state holders themselves are handed to the row builders below, so
    // every row reads and writes the same draft that the save button persists.
    val prefsState = remember { mutableStateOf(AppStore.chartPrefs) }
    var prefs by prefsState
    // Read-only inside this function; its only writer here is greenUpSwitch, which receives the
    // holder. Save copies the value into the user record.
    val upIsRedState = remember { mutableStateOf(AppStore.user.upIsRed) }
    val upIsRed by upIsRedState
    // Names the option dialog that is open, with null meaning none; in this function only "count"
    // opens one.
    val pickerState = remember { mutableStateOf<String?>(null) }
    var picker by pickerState

    // If the stored initCount is not in this list, indexOf returns -1 and the dialog highlights
    // index 0 (30). The draft keeps the stored value until an option is picked.
    val countOptions = listOf(30, 50, 60, 80, 100, 120, 150)

    SheetShell(
        title = "K线设置",
        onDismiss = onDismiss,
        footer = {
            FxPrimaryButton("保存", color = FxColors.frost) {
                // The lambda ignores the current chart prefs and returns the whole draft. The user
                // record is then updated from its current value with only upIsRed changed, and
                // onDismiss runs last.
                AppStore.updateChart { prefs }
                AppStore.updateUser { it.copy(upIsRed = upIsRed) }
                onDismiss()
            }
        },
    ) {
        // —— K线样式（真实渲染的迷你 K线示意）——
        SheetSection("K线样式")
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One equal-width tile per enum constant. A tap replaces only the style field of the
            // draft, and the selected tile gets a tinted fill, a border and bold text.
            FxCandleStyle.values().forEach { s ->
                val on = prefs.style == s
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(BlockShape)
                        .background(if (on) FxColors.frost.copy(alpha = 0.12f) else FxColors.setBg)
                        .then(if (on) Modifier.border(1.dp, FxColors.frost, BlockShape) else Modifier)
                        .clickable { prefs = prefs.copy(style = s) }
                        .padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon is drawn from fractions of the Canvas size, so it scales with these
                    // dimensions.
                    Canvas(Modifier.size(width = 28.dp, height = 24.dp)) {
                        drawStyleIcon(s, if (on) FxColors.frost else FxColors.textDim)
                    }
                    Spacer(Modifier.height(5.dp))
                    Text(
                        s.label,
                        color = if (on) FxColors.frost else FxColors.textDim,
                        fontSize = 10.sp,
                        fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))

        // —— 主图指标 ——
        SheetSection("主图指标")
        // Each row's content reads and writes the declared ChartPrefs fields through the drafts.
        val mainRows = listOf(
            FxSetItem("坐标类型", content = axisTypePills(prefsState)),
            FxSetItem("K线初始数量", content = initCountField(prefsState, pickerState)),
            FxSetItem("K线右边距", content = rightMarginSwitch(prefsState)),
            FxSetItem("品牌水印", content = watermarkSwitch(prefsState)),
            FxSetItem("成本线", content = costLineSwitch(prefsState)),
            FxSetItem("最新价线", content = lastLineSwitch(prefsState)),
            FxSetItem("涨停黄跌停蓝", content = limitColorSwitch(prefsState)),
            FxSetItem("绿涨红跌", content = greenUpSwitch(upIsRedState)),
            FxSetItem("显示均线") { MaMainSwitch(prefsState) },
        )
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows appear in the order of mainRows, each filling the width.
            mainRows.forEach { FxSetCell(it.title, Modifier.fillMaxWidth(), it.content) }
        }
        Spacer(Modifier.height(12.dp))

        // —— 副图指标（复选；标题附注列出前 2 个）——
        val selNames = prefs.subs.take(2).joinToString(" + ") { it.label }
        // Only the first two entries of prefs.subs, in their stored order, are named in the note.
        // With three selected indicators A, B and C it reads "A + B"; with none it falls back to
        // "无".
        SheetSection("副图指标", "图内最多同时显示 2 个，当前 ${selNames.ifEmpty { "无" }}")
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each sub-indicator is listed whether or not it is selected; its switch state comes
            // from membership in the draft's subs.
            FxSubIndicator.values().toList().forEach { s ->
                val on = prefs.subs.contains(s)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clip(BlockShape)
                        .background(FxColors.setBg)
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(s.label, color = FxColors.text, fontSize = 13.sp)
                        Text(s.desc, color = FxColors.textFaint, fontSize = 10.sp)
                    }
                    // Turning the switch on adds s with plus and turning it off removes it with
                    // minus. The draft gets a new subs collection and is never changed in place.
                    FxSwitch(on) { sw ->
                        prefs = prefs.copy(
                            subs = if (sw) prefs.subs + s else prefs.subs - s,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
    }

    // Picking an option changes only the draft's initCount, so nothing is stored until save.
    // Dismissing the dialog clears picker, which removes it on the next recomposition.
    if (picker == "count") {
        FxOptionDialog(
            title = "K线初始数量",
            options = countOptions.map { "$it 根" },
            selectedIndex = countOptions.indexOf(prefs.initCount).coerceAtLeast(0),
            help = "进入对局时主图默认显示的 K 线根数，可随时捏合缩放",
            onPick = { prefs = prefs.copy(initCount = countOptions[it]) },
            onDismiss = { picker = null },
        )
    }
}

/** 用 Canvas 绘制各 K 线样式的简笔图标 */
private fun DrawScope.drawStyleIcon(s: FxCandleStyle, c: Color) {
    val w = size.width
    val h = size.height
    // The centre x is the wick position, and the body or tick width is 36% of the icon width. At a
    // width of 28 px the body is about 10.1 px, spanning cx−5.04 to cx+5.04.
    val cx = w / 2f
    val bodyW = w * 0.36f
    when (s) {
        // Hollow style: a wick from 6% to 94% of the height and an outlined body from 28% to 72%.
        FxCandleStyle.HOLLOW -> {
            drawLine(c, Offset(cx, h * 0.06f), Offset(cx, h * 0.94f), strokeWidth = 1.2f)
            drawRect(
                color = c,
                topLeft = Offset(cx - bodyW / 2, h * 0.28f),
                size = Size(bodyW, h * 0.44f),
                style = Stroke(width = 1.4f),
            )
        }
        // Same geometry as HOLLOW, but the body is filled because no Stroke style is given.
        FxCandleStyle.SOLID -> {
            drawLine(c, Offset(cx, h * 0.06f), Offset(cx, h * 0.94f), strokeWidth = 1.2f)
            drawRect(
                color = c,
                topLeft = Offset(cx - bodyW / 2, h * 0.28f),
                size = Size(bodyW, h * 0.44f),
            )
        }
        // Four-point polyline; y grows downward, so ending at 18% of the height makes the line
        // finish higher than it starts at 74%.
        FxCandleStyle.LINE -> {
            val p = Path().apply {
                moveTo(w * 0.04f, h * 0.74f)
                lineTo(w * 0.34f, h * 0.44f)
                lineTo(w * 0.62f, h * 0.60f)
                lineTo(w * 0.96f, h * 0.18f)
            }
            drawPath(p, c, style = Stroke(width = 1.6f))
        }
        // Bar style: a full-height stem with a left tick at 34% of the height and a right tick at
        // 66%. Each tick is a full bodyW long.
        FxCandleStyle.BAR -> {
            drawLine(c, Offset(cx, h * 0.06f), Offset(cx, h * 0.94f), strokeWidth = 1.2f)
            drawLine(c, Offset(cx - bodyW, h * 0.34f), Offset(cx, h * 0.34f), strokeWidth = 1.2f)
            drawLine(c, Offset(cx, h * 0.66f), Offset(cx + bodyW, h * 0.66f), strokeWidth = 1.2f)
        }
    }
}

/** 「操作设置」弹窗：K 线播放速度、操作按钮透明度、触感反馈 + 效果预览。 */
@Composable
fun OperationSetupSheet(onDismiss: () -> Unit) {
    // Pill labels come out as e.g. "0.25秒". A stored speed outside this list highlights the first
    // pill but is kept unless a pill is tapped. alphaOpts works the same way.
    val speedOpts = listOf(0.25, 0.5, 1.0, 1.5, 2.0)
    val alphaOpts = listOf(0.25, 0.5, 0.75, 1.0)

    // Drafts seeded once from the user record; only save writes them back.
    var speed by remember { mutableStateOf(AppStore.user.playSpeed) }
    var alpha by remember { mutableStateOf(AppStore.user.btnAlpha) }
    var vibrate by remember { mutableStateOf(AppStore.user.vibrate) }

    SheetShell(
        title = "操作设置",
        onDismiss = onDismiss,
        footer = {
            FxPrimaryButton("保存", color = FxColors.frost) {
                // A single updateUser call writes all three drafts together before the sheet
                // closes.
                AppStore.updateUser {
                    it.copy(playSpeed = speed, btnAlpha = alpha, vibrate = vibrate)
                }
                onDismiss()
            }
        },
    ) {
        // —— K 线播放速度 ——
        SheetSection("K线播放速度", "自动播放每一根 K 线的停留时间")
        Box(Modifier.padding(horizontal = 16.dp)) {
            FxPills(
                options = speedOpts.map { "${it}秒" },
                selectedIndex = speedOpts.indexOf(speed).coerceAtLeast(0),
                onPick = { speed = speedOpts[it] },
            )
        }
        Spacer(Modifier.height(14.dp))

        // —— 操作按钮透明度 ——
        SheetSection("操作按钮透明度", "对局页「买入 / 观望 / 卖出」的不透明度")
        Box(Modifier.padding(horizontal = 16.dp)) {
            // The labels go through trim, so 1.0 shows as "1" while 0.25 stays "0.25".
            FxPills(
                options = alphaOpts.map { trim(it) },
                selectedIndex = alphaOpts.indexOf(alpha).coerceAtLeast(0),
                onPick = { alpha = alphaOpts[it] },
            )
        }
        Spacer(Modifier.height(14.dp))

        // —— 触感反馈 ——
        SheetSection("触感反馈")
        Box(Modifier.padding(horizontal = 16.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clip(BlockShape)
                    .background(FxColors.setBg)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("震动模式", modifier = Modifier.weight(1f), color = FxColors.text, fontSize = 13.sp)
                FxSwitch(vibrate) { vibrate = it }
            }
        }
        Spacer(Modifier.height(18.dp))

        // —— 效果预览：按当前透明度渲染三个按钮 ——
        SheetSection("效果预览")
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The preview uses the draft alpha, so it changes as soon as a pill is picked, before
            // anything is saved.
            listOf("买入" to FxColors.up, "观望" to FxColors.frost, "卖出" to FxColors.down)
                .forEach { (label, base) ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(base.copy(alpha = alpha.toFloat())),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
        }
        Spacer(Modifier.height(6.dp))
    }
}

/** 整数值不带小数位，其余原样输出 */
private fun trim(v: Double): String = if (v == v.toLong().toDouble()) "${v.toLong()}" else "$v"

/**
 * 居中标题 + 关闭 ✕ 的底部抽屉外壳，高度为全屏的 94%；
 * body 滚动，footer（“保存”）固定贴底。
 */
@Composable
private fun SheetShell(
    title: String,
    onDismiss: () -> Unit,
    footer: @Composable () -> Unit,
    body: @Composable () -> Unit,
) {
    // The scrim fills the whole screen behind the sheet.
    Box(
        Modifier
            .fillMaxSize()
            .background(FxColors.scrim),
    ) {
        // This full-screen layer is drawn under the sheet, and the sheet takes every tap on it
        // (an empty tap handler), so only taps on the scrim dismiss.
        // Dismissing here does not save.
        Box(
            Modifier
                .fillMaxSize()
                .clickable(onClick = onDismiss),
        )
        // Declared after the dismiss layer inside the Box, so it is drawn above it. It is anchored
        // to the bottom and takes 94% of the screen height.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .clip(RoundedCornerShape(topStart = FxLayout.cardCornerXl, topEnd = FxLayout.cardCornerXl))
                .background(FxColors.sheetBg)
                .pointerInput(Unit) { detectTapGestures { } },
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp)
                    .padding(top = 16.dp, bottom = 10.dp),
            ) {
                Text(
                    title,
                    color = FxColors.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.Center),
                )
                // The ✕ shares onDismiss with the scrim, so it also closes without saving.
                Box(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .clip(CircleShape)
                        .clickable(onClick = onDismiss)
                        .padding(6.dp),
                ) { Text("✕", color = FxColors.textDim, fontSize = 16.sp) }
            }
            // weight(1f) gives the scrolling body whatever height is left between the title bar
            // and the footer. Only the body scrolls, so the footer button stays on screen however
            // long the content is.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 12.dp),
            ) { body() }
            Box(Modifier.fillMaxWidth().padding(16.dp)) { footer() }
        }
    }
}

/** 分组小标题；可选带一段更弱的附注 */
@Composable
private fun SheetSection(title: String, note: String? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = FxColors.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // The spacer and the fainter note are added only when a note is passed; otherwise the row
        // holds just the title.
        if (note != null) {
            Spacer(Modifier.size(8.dp))
            Text(note, color = FxColors.textFaint, fontSize = 10.sp)
        }
    }
}
