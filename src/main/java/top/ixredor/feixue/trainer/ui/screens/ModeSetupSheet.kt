/*
 * Shows a bottom sheet over a scrim in which the user edits a working copy of one mode's options
 * and picks a bar count, then passes both to onStart. Three remembered states drive it: opt holds
 * the edited options, barsIdx indexes mode.barOptions, and picker names the open value dialog. The
 * row list is rebuilt from opt on every recomposition, and rows are shown or hidden by mode.id.
 * Each control writes a copied opt, which recomposes the sheet. The three value fields open an
 * FxOptionDialog by setting picker, and that dialog writes opt and clears picker when dismissed.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.ui.components.FxOptionDialog
import top.ixredor.feixue.trainer.ui.components.FxPills
import top.ixredor.feixue.trainer.ui.components.FxPrimaryButton
import top.ixredor.feixue.trainer.ui.components.FxSetGrid
import top.ixredor.feixue.trainer.ui.components.FxSetItem
import top.ixredor.feixue.trainer.ui.components.FxSwitch
import top.ixredor.feixue.trainer.ui.components.FxValueField
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout
import kotlin.math.abs

/**
 * 模式设置页 —— 底部弹出式 Sheet（scrim 遮罩 + 底部卡片）。
 *
 * 为单个模式配置：震动 / 横屏 / 分仓 / 同键 / 连板数量 / 市场选择 / 训练时间段 / 训练天数 /
 * 去除 ST / 买卖自跳 / 使用雪花币 / 手续费 / 使用杠杆 / 周月按日跳 / 开盘停顿 / 止盈止损 /
 * 自动卖出 / 自动进入下一局 —— 部分选项按模式 id 显示，开始训练时把选项与 K 线根数交给 `onStart`。
 */
@Composable
fun ModeSetupSheet(
    mode: FxMode,
    initial: FxMode.Options,
    onDismiss: () -> Unit,
    onStart: (FxMode.Options, bars: Int) -> Unit,
) {
    // Seeded from initial only on first composition; remember has no key, so a new initial passed
    // while the sheet stays composed is ignored.
    var opt by remember { mutableStateOf(initial) }
    // indexOf gives -1 when mode.bars is not among barOptions, and coerceAtLeast turns that into
    // 0. For example, barOptions [60, 120] with bars 90 preselects 60.
    var barsIdx by remember { mutableIntStateOf(mode.barOptions.indexOf(mode.bars).coerceAtLeast(0)) }
    // null means no dialog is open. "split", "coin" and "fee" select a branch of the when block at
    // the end, and any other value shows nothing.
    var picker by remember { mutableStateOf<String?>(null) }

    // Each label is also the value stored in opt and is read back with indexOf. A stored value not
    // in the list highlights the first pill but leaves opt unchanged until a pill is tapped.
    val boardOpts = listOf("不限", "1板", "2板", "3板")
    val marketOpts = listOf("不限", "主板", "创业板", "科创板")
    val rangeOpts = listOf("不限", "最近5年", "最近10年", "10年前")

    val showBoards = mode.id == "limitup"
    val showMarket = mode.id == "blind" || mode.id == "limitup"
    // Range pills appear for every mode that shows market pills, plus "index".
    val showRange = showMarket || mode.id == "index"
    val showWeekMonth = mode.id != "futures"
    val showAutoSkip = mode.id != "futures"

    // List order is display order. The list is rebuilt each recomposition, so each row's lambda
    // reads the current opt.
    val allItems = buildList {
        add(FxSetItem("震动模式") { FxSwitch(opt.vibrate) { opt = opt.copy(vibrate = it) } })
        add(FxSetItem("横屏模式") { FxSwitch(opt.landscape) { opt = opt.copy(landscape = it) } })
        add(FxSetItem("分仓模式") {
            // Shows splitLevelPct as given, with no unit. Tapping opens the split dialog, which
            // shows "(i + 1) × 20%" labels, clamps splitLevel to 1–5 for the highlight and stores
            // the tapped index plus one.
            FxValueField(opt.splitLevelPct, unit = "", onClick = { picker = "split" })
        })
        add(FxSetItem("买卖同键") { FxSwitch(opt.sameKey) { opt = opt.copy(sameKey = it) } })
        if (showBoards) add(FxSetItem("连板数量", true) {
            FxPills(boardOpts, boardOpts.indexOf(opt.limitBoards).coerceAtLeast(0)) {
                opt = opt.copy(limitBoards = boardOpts[it])
            }
        })
        if (showMarket) add(FxSetItem("市场选择", true) {
            FxPills(marketOpts, marketOpts.indexOf(opt.market).coerceAtLeast(0)) { opt = opt.copy(market = marketOpts[it]) }
        })
        if (showRange) add(FxSetItem("训练时间段", true) {
            FxPills(rangeOpts, rangeOpts.indexOf(opt.timeRange).coerceAtLeast(0)) { opt = opt.copy(timeRange = rangeOpts[it]) }
        })
        add(FxSetItem("训练天数", true) {
            // Changes only barsIdx, not opt. The count is added to onStart separately, and a value
            // of 60 is labelled "60根K线".
            FxPills(mode.barOptions.map { "${it}根K线" }, barsIdx, onSelect = { barsIdx = it })
        })
        if (showMarket) add(FxSetItem("去除 ST") { FxSwitch(opt.removeSt) { opt = opt.copy(removeSt = it) } })
        if (showAutoSkip) add(FxSetItem("买卖自跳") { FxSwitch(opt.autoSkip) { opt = opt.copy(autoSkip = it) } })
        add(FxSetItem("使用雪花币", newRow = true) {
            // coinRatio is a fraction and is scaled for display, so 0.3 reaches FxFormat.dec as
            // 30.0 with one decimal.
            FxValueField(FxFormat.dec(opt.coinRatio * 100, 1), unit = "%", onClick = { picker = "coin" })
        })
        add(FxSetItem("手续费") {
            // feeRate is a fraction, so 0.0003 is passed as 0.03 with two decimals.
            FxValueField(FxFormat.dec(opt.feeRate * 100, 2), unit = "%", onClick = { picker = "fee" })
        })
        add(FxSetItem("使用杠杆", true) { FxSwitch(opt.leverageOn) { opt = opt.copy(leverageOn = it) } })
        if (showWeekMonth) {
            add(FxSetItem("周月按日跳") { FxSwitch(opt.weekMonthDaily) { opt = opt.copy(weekMonthDaily = it) } })
            add(FxSetItem("开盘停顿") { FxSwitch(opt.pauseAtOpen) { opt = opt.copy(pauseAtOpen = it) } })
        }
        add(FxSetItem("止盈止损", true) {
            // There is no stored on/off flag. The switch is on when either percentage is positive.
            // Turning it on writes the 8% and 5% defaults, and turning it off zeroes both, which
            // also discards custom values.
            val stopOn = opt.stopProfitPct > 0 || opt.stopLossPct > 0
            FxSwitch(stopOn) { on ->
                opt = if (on) opt.copy(stopProfitPct = 0.08, stopLossPct = 0.05) else opt.copy(stopProfitPct = 0.0, stopLossPct = 0.0)
            }
        })
        add(FxSetItem("自动卖出", true) { FxSwitch(opt.autoSellAtEnd) { opt = opt.copy(autoSellAtEnd = it) } })
        add(FxSetItem("自动进入下一局", true) { FxSwitch(opt.autoNext) { opt = opt.copy(autoNext = it) } })
    }

    // ── 底部弹出容器（scrim 遮罩 + 底部卡片）───────
    Box(Modifier.fillMaxSize().background(FxColors.scrim)) {
        // scrim：点击关闭
        Box(Modifier.fillMaxSize().clickable(onClick = onDismiss))
        // Declared after the full-screen scrim box so it draws above it, anchored to the bottom
        // with rounded top corners.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .clip(RoundedCornerShape(topStart = FxLayout.cardCornerXl, topEnd = FxLayout.cardCornerXl))
                .background(FxColors.sheetBg),
        ) {
            // 标题栏：标题 + 关闭
            Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp).padding(top = 16.dp, bottom = 10.dp)) {
                Text(mode.name, color = FxColors.text, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Center))
                // The close button calls the same onDismiss as tapping the scrim.
                Box(
                    Modifier.align(Alignment.CenterEnd).clip(CircleShape).clickable(onClick = onDismiss).padding(6.dp),
                ) { Text("✕", color = FxColors.textDim, fontSize = 16.sp) }
            }

            // weight with fill = false caps the scrolling body at the height left after the title
            // and the button, without stretching it when the content is short.
            Column(
                Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(bottom = 12.dp),
            ) {
                // 模式说明
                Text(mode.desc, color = FxColors.textDim, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))

                Spacer(Modifier.height(14.dp))

                // 选项网格
                Box(Modifier.padding(horizontal = 16.dp)) {
                    FxSetGrid(allItems)
                }

                Spacer(Modifier.height(16.dp))
            }

            // 开始训练（`onStart` 带所选的 K 线根数）
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 18.dp)) {
                // For example, with leverage switched off and mode.leverage 1.0, the options sent
                // carry leverage 1.0. With mode.leverage 2.0, opt is sent unchanged. The bar count
                // is looked up from barsIdx at click time.
                FxPrimaryButton("开始训练", color = FxColors.frost, onClick = {
                    // 未开杠杆且模式杠杆不大于 1 时，写入模式自身的杠杆值
                    val out = if (!opt.leverageOn && !(mode.leverage > 1.0)) opt.copy(leverage = mode.leverage) else opt
                    onStart(out, mode.barOptions[barsIdx])
                })
            }
        }

        // ── 选项弹窗（分仓 / 雪花币 / 手续费）──────────────────────────────────────
        when (picker) {
            "split" -> FxOptionDialog(
                title = "分仓模式",
                options = FxMode.Options.LEVEL_NAMES.mapIndexed { i, n -> "$n · ${(i + 1) * 20}%" },
                selectedIndex = opt.splitLevel.coerceIn(1, 5) - 1,
                hint = "每次建仓投入可用资金的比例；五级（100%）即一次买满",
                onSelect = { opt = opt.copy(splitLevel = it + 1) },
                onDismiss = { picker = null },
            )
            "coin" -> {
                // Ratios are compared with a 1e-9 tolerance, not ==, so a stored Double that
                // differs only by rounding still highlights its entry. No match highlights 0.05.
                // Selecting stores the exact list value.
                val sel = listOf(0.05, 0.1, 0.2, 0.3, 0.5, 0.8, 1.0)
                FxOptionDialog(
                    title = "使用雪花币",
                    options = sel.map { "${FxFormat.dec(it * 100, 0)}%" },
                    selectedIndex = sel.indexOfFirst { abs(it - opt.coinRatio) < 1e-9 }.coerceAtLeast(0),
                    hint = "本局投入账号雪花币的比例",
                    onSelect = { opt = opt.copy(coinRatio = sel[it]) },
                    onDismiss = { picker = null },
                )
            }
            "fee" -> {
                // The same tolerance lookup applies. An unlisted feeRate highlights 0.0001 but
                // keeps its value until a choice is made, and 0.0010 is labelled through
                // FxFormat.dec(0.1, 2).
                val sel = listOf(0.0001, 0.0002, 0.0003, 0.0005, 0.0008, 0.0010)
                FxOptionDialog(
                    title = "手续费",
                    options = sel.map { "${FxFormat.dec(it * 100, 2)}%" },
                    selectedIndex = sel.indexOfFirst { abs(it - opt.feeRate) < 1e-9 }.coerceAtLeast(0),
                    hint = "单边费率，买卖各收一次",
                    onSelect = { opt = opt.copy(feeRate = sel[it]) },
                    onDismiss = { picker = null },
                )
            }
        }
    }
}
