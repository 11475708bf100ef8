/*
 * Builds the training tab of the app in Compose: a screen whose header is always first, followed
 * by one of three bodies chosen by a tab index (recent records, workbook items, or a
 * designated-training form), with dialogs layered on top. TrainScreen owns the screen-wide state:
 * tab, dialog flags, fetched ranks and an animated coin value. It passes that state and its
 * callbacks into the header, and it sends mode choices through ModeSetupSheet to onStartMatch. The
 * designated-training form and HistorySetupPanel each check their own inputs and then call their
 * onStart with a code, dates or period and a count. RecordGroup draws the record lists shared by
 * all three bodies, reading AppStore.records, which both the lists and the star toggle touch.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import top.ixredor.feixue.trainer.core.FxBoards
import top.ixredor.feixue.trainer.core.FxCloud
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.core.FxModes
import top.ixredor.feixue.trainer.core.WorkbookStore
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.MockData
import top.ixredor.feixue.trainer.data.StockRepository
import top.ixredor.feixue.trainer.data.TrainRecord
import top.ixredor.feixue.trainer.ui.components.FrostedHeaderTab
import top.ixredor.feixue.trainer.ui.components.FxEmpty
import top.ixredor.feixue.trainer.ui.components.FxTopBar
import top.ixredor.feixue.trainer.ui.components.RefLevelBackground
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

private val RayGold = Color(0xFFFFE9B8)

/**
 * Root composable of the training tab. The header callbacks only flip local state, and that state
 * decides which dialog or sheet is shown in the same composition. onStartMatch gets the mode,
 * question count and options; its last three arguments are null when a match starts from the setup
 * sheet, and they carry code, start and end when it starts from the designated panel.
 */
@Composable
fun TrainScreen(
    onOpenRank: () -> Unit,
    onOpenLevel: () -> Unit = {},
    // 模式、题数、选项，后三项为可空附加参数
    onStartMatch: (FxMode, Int, FxMode.Options, String?, String?, String?) -> Unit,
    onOpenTrainData: () -> Unit,
    onOpenWorkbook: (String) -> Unit = {},
    onStartHistory: (String, String, String, String, Int) -> Unit,
) {
    // Read once here so the LaunchedEffect below can hand an Android context to
    // WorkbookStore.init; the effect is keyed on Unit, so init runs once each time the screen
    // enters composition.
    val context = LocalContext.current
    // 训练一级 tab：0 / 1 工作簿 / 其他
    var tab by remember { mutableIntStateOf(0) }
    var showHistory by remember { mutableStateOf(false) }  // 训练记录弹窗
    // 工作簿缓存初始化
    LaunchedEffect(Unit) { WorkbookStore.init(context) }

    // 已选中、待设置选项的模式
    var setupMode by remember { mutableStateOf<FxMode?>(null) }
    // 模式引导窗
    var intro by remember { mutableStateOf<ModeIntro?>(null) }
    // 统计项解释窗
    var showStatHelp by remember { mutableStateOf(false) }
    // 本人在赛季榜与日榜上的名次
    var seasonRank by remember { mutableStateOf<top.ixredor.feixue.trainer.core.CloudMyRank?>(null) }
    // Stays null until the fetch below finishes, and dailyRankText stays null with it.
    var dailyRank by remember { mutableStateOf<top.ixredor.feixue.trainer.core.CloudMyRank?>(null) }

    // Read on every composition; snowCoin feeds the coin animation and level.lv picks the
    // background index.
    val user = AppStore.user
    // 首次进入时拉取赛季榜与今日日榜名次
    LaunchedEffect(Unit) {
        // Both fetches run one after the other in the same Unit-keyed effect, so they happen once
        // per entry; dailyRank is assigned only after the season fetch returns.
        seasonRank = FxCloud.fetchMySeasonRank()
        dailyRank = FxCloud.fetchMyDailyRank(FxFormat.today())
    }
    // 展示用总排名：名次 > 0 才显示，否则「未上榜」
    val totalRank = seasonRank?.rank?.takeIf { it > 0 }
    // A rank must be positive to be shown: rank 3 gives "第 3 名", while rank 0, a negative rank or
    // a null result gives "未上榜".
    val totalRankText = totalRank?.let { "第 $it 名" } ?: "未上榜"
    // 展示用日榜名次与得分增减；未拉到日榜时为 null
    val dailyRankText = dailyRank?.let {
        // The sign and the absolute value are formatted separately, so FxFormat.num always gets a
        // non-negative number. For example, rank 12 with value -350 gives "日榜 第12名 -" followed by
        // num(350), and a value of 0 gets "+".
        if (it.rank > 0) {
            "日榜 第${it.rank}名 ${if (it.value >= 0) "+" else "-"}${FxFormat.num(Math.abs(it.value))}"
        } else {
            "日榜 未上榜"
        }
    }

    // 雪币数变化时平滑过渡显示值
    val shownCoin = remember { mutableFloatStateOf(user.snowCoin.toFloat()) }
    // Keyed on snowCoin, so a new coin value cancels any running animation and starts again from
    // the value currently shown. An interrupted tween therefore continues from where it stopped,
    // with no jump.
    LaunchedEffect(user.snowCoin) {
        if (user.snowCoin != shownCoin.floatValue.toDouble()) {
            // Tweens the float from the shown value to the new target over 700 ms, writing every
            // frame into shownCoin. The header receives that state holder and reads the changing
            // value.
            animate(shownCoin.floatValue, user.snowCoin.toFloat(), animationSpec = tween(700, easing = FastOutSlowInEasing)) { v, _ -> shownCoin.floatValue = v }
        }
    }
    // 首屏头部淡入与上滑
    val heroAlpha = remember { Animatable(0f) }
    // Starts 48 units away and settles at 0 while the alpha goes from 0 to 1; the header decides
    // how both values are applied.
    val heroSlide = remember { Animatable(48f) }
    LaunchedEffect(Unit) {
        // animateTo suspends until it finishes, so each animation gets its own child coroutine;
        // that way fade and slide run together over the same 1000 ms rather than one after the
        // other.
        launch { heroAlpha.animateTo(1f, tween(1000, easing = FastOutSlowInEasing)) }
        launch { heroSlide.animateTo(0f, tween(1000, easing = FastOutSlowInEasing)) }
    }

    // The background gets the level index, the current tab and a true flag; the list and every
    // dialog below are drawn inside its content.
    RefLevelBackground(FxColors.levelIndex(user.level.lv), tab, true) {
        // The header is always the first lazy item; the tab body is appended after it, so
        // switching tabs keeps the header in place.
        LazyColumn(Modifier.fillMaxSize()) {
            // ─ 头部卡片 ─
            item {
                // Every header action only writes local state: picking a mode sets setupMode,
                // which opens the setup sheet, an intro sets intro, and the stat and history
                // actions raise their dialog flags.
                TrainScreenHero(
                    heroAlpha = heroAlpha,
                    heroSlide = heroSlide,
                    user = user,
                    tab = tab,
                    onTabChange = { tab = it },
                    coinShown = shownCoin,
                    totalRankText = totalRankText,
                    dailyRankText = dailyRankText,
                    onOpenTrainData = onOpenTrainData,
                    onOpenRank = onOpenRank,
                    onOpenLevel = onOpenLevel,
                    onOpenHdrDim = { showStatHelp = true },
                    onPickMode = { setupMode = it },
                    onShowIntro = { intro = it },
                    onOpenHistory = { showHistory = true },
                )
            }

            // Tab 0 shows recent records and tab 1 lets workbookSheet add its own items to this
            // lazy list. Any other index shows the designated-training panel.
            when (tab) {
                0 -> {
                    item {
                        TrainScreenModes(onOpenTrainData = onOpenTrainData)
                    }
                }
                // ── 工作簿列表 ──
                1 -> workbookSheet(onOpenWorkbook)
                else -> {
                    item {
                        // Receives onStartMatch unchanged; this branch is the only route by which
                        // the trailing code, start and end arguments get non-null values.
                        TrainScreenHistoryList(onStartMatch = onStartMatch)
                    }
                }
            }
        }
        // ── 统计项说明弹窗 ──
        if (showStatHelp) {
            // Declared after the LazyColumn inside the same background content, so it is composed
            // above the list; both buttons and an outside tap clear the flag.
            androidx.compose.material3.AlertDialog(
                onDismissRequest = { showStatHelp = false },
                confirmButton = {
                    TextButton(onClick = { showStatHelp = false }) { Text("知道了") }
                },
                title = { Text("统计说明") },
                text = { Text("统计项说明") },
                containerColor = FxColors.sheetBg,
            )
        }

        // ── 训练记录弹窗 ──

        if (showHistory) androidx.compose.ui.window.Dialog(onDismissRequest = { showHistory = false }) {
            // Dismissal from inside the content and from outside the dialog both clear the same
            // flag; onStartHistory is passed through unchanged.
            TrainHistoryContent(onDismiss = { showHistory = false }, onStartHistory = onStartHistory)
        }

        // ── 模式引导窗：继续时先关窗再执行引导的后续动作 ──
        intro?.let {
            // The intro is cleared before the continuation runs. If the continuation opens another
            // sheet (for example by setting setupMode), the intro dialog is already gone from the
            // next composition.
            ModeIntroDialog(it, onDismiss = { intro = null }) {
                val cont = it.onContinue
                intro = null
                cont()
            }
        }
        // 模式选项设置：确认后保存选项并按所选题数开始
        setupMode?.let { mode ->
            val cfg = AppStore.optionsOf(mode.id)
            // The options are read again from AppStore on each composition for this mode id. The
            // first callback only closes the sheet; the second receives the chosen options and
            // count.
            ModeSetupSheet(mode, cfg, { setupMode = null }) { opt, count ->
                AppStore.setOptions(mode.id, opt)
                setupMode = null
                // The three trailing nulls mark this as an ordinary match with no fixed code or
                // date range.
                onStartMatch(mode, count, opt, null, null, null)
            }
        }
    }
}

/** 模拟 Tab 模式网格之下：最近训练记录（可收藏），「训练数据」进入统计页。 */
@Composable
private fun TrainScreenModes(onOpenTrainData: () -> Unit) {
    // The horizontal padding uses the header padding constant so this section lines up with the
    // header above it.
    Column(Modifier.fillMaxWidth().padding(horizontal = FxLayout.HeaderPadH).padding(bottom = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("训练记录", color = FxColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("训练数据 ›", color = FxColors.textDim, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onOpenTrainData))
        }
        // Shows at most the first 10 entries in the order AppStore.records holds them; an empty
        // store shows the placeholder card instead.
        if (AppStore.records.isEmpty()) EmptyRecordCard() else RecordGroup(AppStore.records.take(10))
    }
}

/** 指定训练 Tab：选本地标的与区间，开一局指定训练。 */
@Composable
private fun TrainScreenHistoryList(onStartMatch: (FxMode, Int, FxMode.Options, String?, String?, String?) -> Unit) {
    // The panel reports code, start, end and bar count after its own checks; the bar count becomes
    // the match's question count.
    DesignateTrainPanel { code, start, end, bars ->
        // The mode follows the stock's family (A股 → blind, 指数 → index, 港股 → hk …).
        val mode = FxModes.all.firstOrNull { it.family == FxBoards.familyOf(code) } ?: FxModes.all.first()
        // The stored options for the chosen mode are reused as they are, and the code and both
        // dates fill the three trailing arguments.
        onStartMatch(mode, bars, AppStore.optionsOf(mode.id), code, start, end)
    }
}

/** 历史训练弹窗内容：关闭时交给 [onDismiss]。 */
@Composable
private fun TrainHistoryContent(onDismiss: () -> Unit, onStartHistory: (String, String, String, String, Int) -> Unit) {
    // The RelayState is built from a getter that always returns true and a setter that calls
    // onDismiss only when it is given false.
    TrainScreenHistoryContent(RelayState({ true }) { if (!it) onDismiss() }, onStartHistory)
}

/** 「获取名称」：按代码取行情名称，取不到时为大写的完整代码。 */
private suspend fun fetchStockName(code: String): String? {
    // A local state starting as an empty string collects the result; the code goes in wrapped in
    // its own fresh state, with a third state set to true.
    val name = mutableStateOf("")
    resolveHistoryTargetName(mutableStateOf(code), name, mutableStateOf(true))
    // Returns whatever resolveHistoryTargetName left in the name state, which is still the empty
    // string if it wrote nothing.
    return name.value
}

/** 模式介绍弹窗：功能/玩法/数据来源说明 + 继续训练。 */
@Composable
private fun ModeIntroDialog(
    intro: ModeIntro,
    onDismiss: () -> Unit,
    onContinue: () -> Unit,
) {
    // Tapping outside and the top bar's back action both call onDismiss; only the bottom button
    // calls onContinue.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .clip(RoundedCornerShape(18.dp))
                .background(FxColors.sheetBg),
        ) {
            FxTopBar(title = "功能介绍", onBack = onDismiss)
            // Only this inner column scrolls; the action button is a sibling outside it, so it
            // stays visible below long descriptions.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp).padding(bottom = 8.dp),
            ) {
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(intro.accent.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(intro.emoji, fontSize = 32.sp)
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    intro.name, color = FxColors.text, fontSize = 21.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Text(intro.sub, color = intro.accent, fontSize = 13.sp)

                Spacer(Modifier.height(18.dp))
                Text("玩法说明", color = FxColors.textDim, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                Text(intro.desc, color = FxColors.text, fontSize = 14.sp, lineHeight = 22.sp)
                Spacer(Modifier.height(16.dp))

                // The tag row and its trailing spacer are composed only when there are tags, so a
                // mode without tags leaves no empty gap.
                if (intro.tags.isNotEmpty()) {
                    // 仅横向滚动，标签单行显示。
                    Row(
                        Modifier.fillMaxWidth().horizontalScrollRow(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each tag is a single-line chip; long tag lists scroll sideways through
                        // horizontalScrollRow, which also indents the row by 16dp.
                        intro.tags.forEach { t ->
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(FxLayout.cardCorner))
                                    .background(FxColors.cardHi)
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Text(
                                    t,
                                    color = FxColors.textDim,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }

                // Disabled modes get a notice here, and the button below also turns inactive.
                if (!intro.enabled) {
                    Text("提示：该玩法暂未开放，请关注后续版本。", color = FxColors.up, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                }

                Text(
                    "数据来源：公开行情接口，仅供 K 线决策训练，不构成任何投资建议；行情可能延迟或缺失，历史走势不代表未来。",
                    color = FxColors.textFaint,
                    fontSize = 10.sp,
                    lineHeight = 16.sp,
                )
            }

            // clickable(enabled = intro.enabled) stops onContinue from firing for disabled modes;
            // the background and label change with the same flag.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 14.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (intro.enabled) FxColors.frost else FxColors.cardHi)
                    .clickable(enabled = intro.enabled, onClick = onContinue)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (intro.enabled) "继续训练" else "暂未开放",
                    color = if (intro.enabled) FxColors.onFrost else FxColors.textDim,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Forwards to FrostedHeaderTab with an empty Modifier and a fixed true flag.
 */
@Composable
fun HeaderTab(label: String, selected: Boolean, onClick: () -> Unit) {
    FrostedHeaderTab(label, selected, Modifier, true, onClick)
}

/**
 * The click modifier is added after the caller's modifier, and only when onClick is not null, so a
 * stat without a handler takes no clicks.
 */
@Composable
fun HStat(value: String, label: String, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    Column(
        modifier = modifier.then(
            if (onClick != null) Modifier.clickable { onClick() } else Modifier
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Fixed translucent whites are used here rather than theme colours, so the value and label
        // keep the same colour in every theme.
        Text(value, color = Color(0xF5FFFFFF), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // Clickable stats get an info marker after the label
        Text(
            if (onClick != null) "$label ⓘ" else label,
            color = Color(0xB3FFFFFF), fontSize = 10.sp,
        )
    }
}

@Composable
fun RecordGroup(records: List<TrainRecord>) {
    // One shape is shared by shadow, clip and border so all three follow the same 18dp corners.
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (FxColors.light) Modifier.shadow(1.dp, shape, clip = false) else Modifier)
            .clip(shape)
            .background(FxColors.card)
            .border(1.dp, FxColors.border, shape),
    ) {
        // A divider goes above every row except the first, so n records draw n - 1 dividers, each
        // inset 12dp at the start.
        records.forEachIndexed { i, r ->
            if (i > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 12.dp),
                    thickness = DividerThickness,
                    color = FxColors.hairline,
                )
            }
            RecordRow(r)
        }
    }
}

/**
 * A hairline thickness shared by the dividers between record rows.
 */
private val DividerThickness = 0.7.dp

// One trade record: mode tag, name, code, time stamp, star toggle and a row of statistics.
@Composable
private fun RecordRow(record: TrainRecord) {
    // The header row and the stats row are stacked with 8dp between them; the 12dp horizontal
    // padding matches the divider inset in RecordGroup.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
        // 头部：题型 + 名称 + 代码 + 时间 + 收藏星
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(FxColors.frost)
                    .padding(horizontal = 5.dp, vertical = 1.5.dp),
                contentAlignment = Alignment.TopStart,
            ) { Text(record.modeName, color = FxColors.onFrost, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
            Spacer(Modifier.width(7.dp))
            // This inner row takes the leftover width, so the time stamp and the star always keep
            // their space while the name and code shrink.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // The name is capped at 118dp and ellipsized so a long name cannot push the code
                // out of view.
                Text(record.name, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                    color = FxColors.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 118.dp))
                // The plain form of the code is shown only when it is not empty, and its spacer
                // appears with it.
                val code = FxFormat.plainCode(record.code)
                if (code.isNotEmpty()) {
                    Spacer(Modifier.width(5.dp))
                    Text(code, fontSize = 10.sp, color = FxColors.textFaint, maxLines = 1)
                }
            }
            Spacer(Modifier.width(8.dp))
            // The stamp is formatted from record.id, which stands for the record's time here.
            Text(FxFormat.stamp(record.id), fontSize = 9.sp, color = FxColors.textDim, maxLines = 1)
            Spacer(Modifier.width(8.dp))
            Text("★",
                fontSize = 13.sp,
                color = if (record.star) FxColors.gold else FxColors.textFaint.copy(alpha = .5f),
                modifier = Modifier.clickable { AppStore.toggleStar(record.id) },
            )
        }

        Spacer(Modifier.height(8.dp))

        // 统计芯片行
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // The first three stats pass null for pct, so they keep the neutral text colour; only
            // range change and profit are coloured by their sign.
            RStat(FxFormat.pctPlain(record.holdRate),
                "持仓率", null)
            RStat(FxFormat.pctPlain(record.heavyRate),
                "重仓率", null)
            RStat(FxFormat.pctPlain(record.openWinRate),
                "开仓胜率", null)
            RStat(FxFormat.pct(record.rangePct),
                "区间涨跌幅", record.rangePct)
            RStat(FxFormat.pct(record.returnPct),
                "盈亏", record.returnPct)
        }
    }
}

// Stat cell: value coloured by the sign of pct, caption below.
@Composable
private fun RowScope.RStat(value: String, label: String, pct: Double?) {
    // The colour follows pct: 2.5 gives up, -1.0 gives down, 0.0 gives dim, and null gives plain
    // text. NaN fails both comparisons and also gives dim.
    val c =
        when {
            pct == null -> FxColors.text
            pct > 0 -> FxColors.up
            pct < 0 -> FxColors.down
            else -> FxColors.textDim
        }
    // weight(1f) inside the caller's RowScope gives the five stat cells equal widths.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = c, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(3.dp))
        Text(label, color = FxColors.textDim, fontSize = 9.sp, maxLines = 1)
    }
}

// ── 空记录占位 ──

@Composable
private fun EmptyRecordCard() {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(FxLayout.cardCornerLg))
            .background(FxColors.card)
            .padding(vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("\uD83C\uDF31", fontSize = 30.sp)
        Spacer(Modifier.height(10.dp))
        Text("\u8FD8\u6CA1\u6709\u8BAD\u7EC3\u8BB0\u5F55", color = FxColors.textDim, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text("\u9009\u62E9\u4E00\u4E2A\u8BAD\u7EC3\u6A21\u5F0F\uFF0C\u5F00\u59CB\u4F60\u7684\u7B2C\u4E00\u5C40\u5427", color = FxColors.textFaint, fontSize = 12.sp)
    }
}

/**
 * Designated-training form. It keeps market, target, range, dialog and collect state locally,
 * builds the list of cached stocks for the chosen market, and calls onStart only after the start
 * button's checks pass. The bar count it passes is the inclusive number of cached dates between
 * start and end.
 */
@Composable
private fun DesignateTrainPanel(onStart: (code: String, start: String, end: String, bars: Int) -> Unit) {
    val ctx = LocalContext.current
    // The repository is created once per composition lifetime and is used for the cached stock
    // list and for reading klines.
    val repo = remember { StockRepository(ctx) }
    // 训练市场
    var mkt     by remember { mutableStateOf(MockData.markets.first()) }
    // 训练标的（状态本身也交给采集动作 CollectDesignatedStockAction）
    val tCodeState = remember { mutableStateOf("") }
    val tNameState = remember { mutableStateOf("") }
    // The local vars delegate to the state objects, so writes made here and writes made by
    // CollectDesignatedStockAction, which receives the same objects, are seen by both.
    var tCode   by tCodeState
    var tName   by tNameState
    // 训练区间
    val tStartState = remember { mutableStateOf("") }
    val tEndState = remember { mutableStateOf("") }
    var tStart  by tStartState
    var tEnd    by tEndState
    // 弹窗控制
    val showTargetState = remember { mutableStateOf(false) }
    var showTarget by showTargetState
    var showStart  by remember { mutableStateOf(false) }
    var showEnd    by remember { mutableStateOf(false) }
    var errMsg     by remember { mutableStateOf<String?>(null) }
    // 选择标的弹窗使用的状态：采集中、采集失败信息、采集成功提示
    val collecting = remember { mutableStateOf(false) }
    val collectMsg = remember { mutableStateOf("") }
    val hint = remember { mutableStateOf("") }
    // Scope tied to this composable, passed to the collect action so its work can outlive a single
    // click callback.
    val scope = rememberCoroutineScope()

    // 本地已下载的标的
    val cachedStocks = remember { mutableStateListOf<StockRepository.CachedStock>() }
    LaunchedEffect(Unit) {
        // The cached stock list is loaded once into an observable list; the same list is passed to
        // the collect action, so changes to it recompose marketCodes.
        cachedStocks.addAll(repo.cachedStocks())
    }
    // Maps the market label to the family name used by FxBoards; any label not listed falls back
    // to "A股". For example, "港股市场" maps to "港股".
    val marketFamily = when (mkt) {
        "A股指数" -> "指数"; "国内期货" -> "期货"; "港股市场" -> "港股"; "美股市场" -> "美股"; else -> "A股"
    }
    // Recomputed on every composition from the observable list, so it follows both a market switch
    // and any change to cachedStocks.
    val marketCodes = cachedStocks.filter { FxBoards.familyMatches(it.code, marketFamily) }

    // 市场切换时若已选标的不属于新市场，清空（防串市场）
    LaunchedEffect(mkt) {
        // Also runs on the first composition, where a blank code leaves everything as it is.
        // Switching market while holding a code that is not in the new market's list clears the
        // code, name and both dates together.
        if (tCode.isNotBlank() && marketCodes.none { it.code == tCode }) {
            tCode = ""; tName = ""; tStart = ""; tEnd = ""
        }
    }

    // 训练区间依赖本地缓存；标的变化后重新读取最新缓存日期列表。
    val dates = remember(tCode) {
        // Re-read only when tCode changes; a blank code gives an empty list, which also disables
        // both date buttons.
        if (tCode.isBlank()) emptyList<String>() else repo.klines(tCode).map { it.date }
    }

    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        // 提示框
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(Color(0x33FFFFFF)).padding(12.dp)
        ) {
            Text(
                "指定训练要素已知，因此不使用雪花币计算成绩，不做特殊统计，并且不对排名产生影响。",
                color = Color.White, fontSize = 12.sp, lineHeight = 18.sp
            )
        }

        Spacer(Modifier.height(14.dp))

        // 训练市场
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(FxLayout.cardCornerLg)).background(FxColors.card),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth().padding(16.dp, 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("训练市场", color = FxColors.text, fontSize = 14.sp)
                Text(" *", color = FxColors.up, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                Text(mkt, color = FxColors.textDim, fontSize = 13.sp)
            }
            // Market chips in a sideways-scrolling row; tapping a chip changes mkt, which triggers
            // the clearing effect above.
            Row(Modifier.fillMaxWidth().horizontalScrollRow(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                for (m in MockData.markets) {
                    val sel = m == mkt
                    Box(
                        Modifier.padding(end = 8.dp).clip(RoundedCornerShape(FxLayout.cardCorner)).background(if (sel) FxColors.frost else FxColors.cardHi)
                            .clickable { mkt = m }.padding(12.dp, 6.dp), contentAlignment = Alignment.TopStart
                    ) {
                        Text(m, color = if (sel) FxColors.onFrost else FxColors.textDim, fontSize = 11.sp)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))

            DividerLine()
            // 训练标的
            Row(
                Modifier.fillMaxWidth().clickable { showTarget = true }.padding(16.dp, 14.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
            ) {
                Text("训练标的", color = FxColors.text, fontSize = 14.sp)
                Text(" *", color = FxColors.up, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                Text(
                    if (tCode.isBlank()) "请选择" else "$tName ${tCode.uppercase()}",
                    color = FxColors.textDim, fontSize = 13.sp
                )
                Spacer(Modifier.width(4.dp))
                Text("›", color = FxColors.textFaint, fontSize = 16.sp)
            }
            DividerLine()

            // 训练区间
            Row(
                Modifier.fillMaxWidth().padding(16.dp, 14.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
            ) {
                Text("训练区间", color = FxColors.text, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier.clip(RoundedCornerShape(8.dp)).background(FxColors.cardHi)
                        .clickable(enabled = dates.isNotEmpty()) { showStart = true }
                        .padding(12.dp, 7.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        tStart.ifBlank { "开始时间" }, color = if (tStart.isBlank()) FxColors.textFaint else FxColors.text,
                        fontSize = 11.sp
                    )
                }
                Spacer(Modifier.width(6.dp))
                Text("至", color = FxColors.textFaint, fontSize = 11.sp)
                Spacer(Modifier.width(6.dp))
                Box(
                    Modifier.clip(RoundedCornerShape(8.dp)).background(FxColors.cardHi)
                        .clickable(enabled = dates.isNotEmpty()) { showEnd = true }
                        .padding(12.dp, 7.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        tEnd.ifBlank { "结束时间" }, color = if (tEnd.isBlank()) FxColors.textFaint else FxColors.text,
                        fontSize = 11.sp
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The count is taken from the current market's cached stocks, not from the dialog's search
        // filter.
        Text(
            if (marketCodes.isEmpty())
                "本地还没有${mkt}的日K数据，请先到「我的 → 行情数据管理」下载。"
            else
                "可指定 ${marketCodes.size} 只本地已下载的${mkt}标的",
            color = Color(0xFF8A8F9C), fontSize = 11.sp
        )
        // Shows a success hint only when hint is not blank; this function never sets hint itself,
        // and the collect action receives it.
        if (hint.value.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(hint.value, color = FxColors.frostSoft, fontSize = 11.sp)
        }
        // 报错信息
        errMsg?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = FxColors.up, fontSize = 11.sp)
        }

        Spacer(Modifier.height(16.dp))
        // 开始训练按钮
        Box(
            Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(24.dp))
                .background(Color(0xFFD81B60)).clickable {
                    // The previous error is cleared first; the checks then run in order, and the
                    // first one that fails sets its message and leaves the click handler.
                    errMsg = null
                    if (tCode.isBlank()) { errMsg = "请选择训练标的"; return@clickable }
                    if (tStart.isBlank() || tEnd.isBlank()) { errMsg = "请选择训练区间"; return@clickable }
                    // Compares the date strings as text, which matches date order only when both
                    // strings share one zero-padded, year-first format.
                    if (tStart > tEnd) { errMsg = "开始日期不能晚于结束日期"; return@clickable }
                    // Both dates must be present in the cached date list; a date missing from it
                    // gives -1 and the error below.
                    val s = dates.indexOf(tStart); val e = dates.indexOf(tEnd)
                    if (s < 0 || e < 0) {
                        errMsg = "请从本地行情日期中选择训练区间"
                        return@clickable
                    }
                    // Counted inclusively by index: start at index 10 and end at index 29 give 20
                    // bars.
                    val bars = e - s + 1
                    onStart(tCode, tStart, tEnd, bars)
                },
            contentAlignment = Alignment.Center
        ) {
            Text("开始训练",
                color = FxColors.onFrost, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(24.dp))
        Text("最近指定训练", color = FxColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Matches records whose modeName contains "指定" and shows at most 10 of them in store
        // order.
        val mine = AppStore.records.filter { it.modeName.contains("指定") }
        if (mine.isEmpty()) {
            FxEmpty("👛", "尚未有过特殊训练", "~选择标的与区间开始吧~")
        } else {
            RecordGroup(mine.take(10))
        }
    }

    // 弹窗：训练标的
    if (showTarget) {
        // The query is remembered inside this if block, so it starts empty each time the dialog is
        // opened again.
        var query by remember { mutableStateOf("") }
        val shown = marketCodes.filter {
            // The name match is case-sensitive and the code match ignores case; a blank query
            // shows every stock of the current market.
            query.isBlank() || it.name.contains(query) || it.code.contains(query, true)
        }
        AlertDialog(
            onDismissRequest = { showTarget = false },
            confirmButton = { TextButton(onClick = { showTarget = false }) { Text("关闭") } },
            title = { Text("选择训练标的", color = FxColors.text) },
            text = {
                Column {
                    OutlinedTextField(
                        value = query, onValueChange = { query = it },
                        label = { Text("名称 / 代码筛选", color = FxColors.textFaint) },
                        singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    // 本地没有的标的：按输入的代码在线采集日K
                    if (query.isNotBlank()) {
                        // Shown only for a non-blank query and disabled while collecting. The
                        // click sets collecting and clears the old message, then builds the action
                        // with the shared states and invokes it at once.
                        TextButton(
                            enabled = !collecting.value,
                            onClick = {
                                collecting.value = true
                                collectMsg.value = ""
                                CollectDesignatedStockAction(
                                    scope, collecting, tCodeState, repo, query, cachedStocks, tNameState,
                                    tStartState, tEndState, hint, showTargetState, collectMsg,
                                )()
                            },
                        ) { Text(if (collecting.value) "采集中…" else "采集 ${query.uppercase()}") }
                    }
                    if (collectMsg.value.isNotBlank()) Text(collectMsg.value, color = FxColors.up, fontSize = 11.sp)
                    Spacer(Modifier.height(8.dp))
                    Column(Modifier.height(300.dp).verticalScroll(rememberScrollState())) {
                        // The notice depends on the market's whole list; when only the search
                        // filter leaves nothing, the list below is simply empty.
                        if (marketCodes.isEmpty()) {
                            Text("当前市场暂无本地数据，请先在「设置 → 行情数据管理」下载。", color = FxColors.textDim, fontSize = 12.sp)
                        } else {
                            for (s in shown) {
                                val isSel = s.code == tCode
                                Row(
                                    Modifier.fillMaxWidth().background(if (isSel) FxColors.frost else Color.Transparent)
                                        .clickable {
                                            // Picking a stock clears both dates, because dates
                                            // chosen for the previous code may not exist in the
                                            // new code's cache.
                                            tCode = s.code
                                            tName = s.name
                                            tStart = ""
                                            tEnd = ""
                                            showTarget = false
                                        }.padding(8.dp, 10.dp),
                                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
                                ) {
                                    Text(if (isSel) "●" else "○", color = if (isSel) FxColors.up else FxColors.textFaint)
                                    Spacer(Modifier.width(8.dp))
                                    Text(s.name, color = FxColors.text, fontSize = 13.sp)
                                    Spacer(Modifier.width(8.dp))
                                    Text(s.code.uppercase(), color = FxColors.textDim, fontSize = 11.sp)
                                    Spacer(Modifier.weight(1f))
                                    // The count of cached bars for that stock.
                                    Text("${s.count}根", color = FxColors.textFaint, fontSize = 10.sp)
                                }
                                DividerLine()
                            }
                        }
                    }
                }
            },
            containerColor = FxColors.sheetBg
        )
    }

    // 弹窗：开始/结束日期选择
    if (showStart || showEnd) {
        // One dialog serves both dates: showStart decides the title and which field a tap writes,
        // and any tap or dismissal lowers both flags.
        AlertDialog(
            onDismissRequest = { showStart = false; showEnd = false },
            confirmButton = { TextButton(onClick = { showStart = false; showEnd = false }) { Text("取消") } },
            title = { Text(if (showStart) "选择开始时间" else "选择结束时间", color = FxColors.text) },
            text = {
                Column(Modifier.height(300.dp).verticalScroll(rememberScrollState())) {
                    for (d in dates) {
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                if (showStart) tStart = d else tEnd = d
                                showStart = false; showEnd = false
                            }.padding(0.dp, 9.dp)
                        ) {
                            Text(d, color = FxColors.text, fontSize = 13.sp)
                        }
                    }
                }
            },
            containerColor = FxColors.sheetBg
        )
    }
}

// Click handler of a selectable option: stores the chosen value.
private fun selectOption(s: String, state: MutableState<String>) {
    // Writes the chosen string straight into the given state.
    state.value = s
}

// Checks the chosen target and range, then starts training with the number of
// trading days from the local quote dates that fall inside the range.
private fun startTraining(
    dates: List<String>,
    onStartTraining: (target: String, startDate: String, endDate: String, tradingDays: Int) -> Unit,
    target: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
    error: MutableState<String?>,
) {
    // Only the first failing check sets a message: target, then range, then an empty date list;
    // null means every check passed.
    error.value = when {
        target.value.isBlank() -> "请选择训练标的"
        start.value.isBlank() || end.value.isBlank() -> "请选择训练区间"
        dates.isEmpty() -> "该标的暂无本地行情数据"
        else -> null
    }
    if (error.value == null) {
        // Counts the dates inside the range, ends included, by string comparison. Four matching
        // dates give the too-short error, and five or more start training with that count.
        val days = dates.count { it >= start.value && it <= end.value }
        if (days < 5) {
            error.value = "区间过短，至少需要 5 个交易日"
        } else {
            onStartTraining(target.value, start.value, end.value, days)
        }
    }
}

/**
 * A 0.6dp hairline indented 16dp at the start, which matches the 16dp horizontal padding of the
 * rows it separates.
 */
@Composable
private fun DividerLine() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp)
            .height(0.6.dp)
            .background(FxColors.hairline),
    )
}

// Setup panel for history training: target stock, anchor date, replay period,
// day count, and the list of recent history-training records.
@Composable
internal fun HistorySetupPanel(onStart: (String, String, String, String, Int) -> Unit) {
    // History-training setup. It keeps the code, name, replay period, day count and anchor date
    // locally. It checks only that a code is present, then passes all five values to onStart.
    val context = LocalContext.current
    val repository = remember { StockRepository(context) }
    val coroutineScope = rememberCoroutineScope()
    var selectedCode by remember { mutableStateOf("") }
    var selectedName by remember { mutableStateOf("") }
    // The defaults are 5-minute bars and 1 day, which fits within every period's limit.
    var periodKey by remember { mutableStateOf("m5") }
    var daysValue by remember { mutableIntStateOf(1) }
    var anchorDate by remember { mutableStateOf("") }
    var showTarget by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val cachedStocks = remember { mutableStateListOf<StockRepository.CachedStock>() }

    LaunchedEffect(Unit) {
        cachedStocks.addAll(repository.cachedStocks())
    }

    val periodOptions = listOf("m5" to "5分", "m15" to "15分", "m30" to "30分", "m60" to "60分")
    // Day limits per period; a key missing from the map falls back to 14.
    val maxDaysByPeriod = mapOf("m5" to 14, "m15" to 40, "m30" to 80, "m60" to 160)
    val maxDays = maxDaysByPeriod[periodKey] ?: 14

    // Clamp the chosen day count when the period's limit shrinks.
    LaunchedEffect(periodKey) {
        // Runs after a period change with that composition's maxDays: holding 100 days and
        // switching from m60 to m5 clamps the count to 14.
        if (daysValue > maxDays) {
            daysValue = maxDays
        }
    }

    // The fixed choices plus the current limit, deduplicated and sorted. For m5 this gives 1, 3,
    // 5, 10 and 14; only the limit's label gets the "上限" prefix.
    val dayOptions = listOf(1, 3, 5, 10, maxDays)
        .distinct()
        .sorted()
        .map { value -> value to (if (value == maxDays) "上限" else "") + "${value}天" }

    Column(
        modifier = Modifier.padding(16.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(FxColors.frost.copy(alpha = 0.12f))
                .padding(12.dp),
        ) {
            Text(
                text = "历史训练：用腾讯在线分钟行情，回放某段历史交易日的分时与 K 线，逐分钟做买卖决策（不挂钩账户雪花币，仅作训练）。等全量数据上传服务器后可无缝切换数据源。",
                color = FxColors.frostSoft,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }

        Spacer(Modifier.height(14.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(FxLayout.cardCornerLg))
                .background(FxColors.card),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showTarget = true }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("训练标的", color = FxColors.text, fontSize = 14.sp)
                Text(" *", color = FxColors.up, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                Text(
                    text = if (selectedCode.isBlank()) "请选择 / 输入"
                    else "$selectedName ${selectedCode.uppercase()}",
                    color = FxColors.textDim,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.width(4.dp))
                Text("›", color = FxColors.textFaint, fontSize = 16.sp)
            }
            DividerLine()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = selectedCode,
                    onValueChange = {
                        selectedCode = it.filter { char -> char.isLetterOrDigit() }.take(8)
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("请输入代码") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = FxColors.text,
                        unfocusedTextColor = FxColors.text,
                        cursorColor = FxColors.frost,
                        focusedBorderColor = FxColors.frost,
                        unfocusedBorderColor = FxColors.hairline,
                    ),
                )
                Spacer(Modifier.width(8.dp))
                // Fetching is allowed only with a code and no fetch already running; the button
                // stays inactive otherwise.
                val canFetch = !loading && selectedCode.isNotBlank()
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(FxColors.cardHi)
                        .clickable(enabled = canFetch) {
                            // loading is set before the suspend call and cleared after it; the
                            // name is replaced only when the result is not null.
                            coroutineScope.launch {
                                loading = true
                                fetchStockName(selectedCode)?.let { selectedName = it }
                                loading = false
                            }
                        }
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                ) {
                    Text(
                        text = if (loading) "…" else "获取名称",
                        color = FxColors.frost,
                        fontSize = 12.sp,
                    )
                }
            }

            DividerLine()

            OutlinedTextField(
                value = anchorDate,
                onValueChange = {
                    anchorDate = it.filter { char -> char.isDigit() || char == '-' }.take(10)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                placeholder = { Text("yyyy-MM-dd") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = FxColors.text,
                    unfocusedTextColor = FxColors.text,
                    cursorColor = FxColors.frost,
                    focusedBorderColor = FxColors.frost,
                    unfocusedBorderColor = FxColors.hairline,
                ),
            )
        }
        Spacer(Modifier.height(12.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("回放周期", color = FxColors.text, fontSize = 13.sp)
            Spacer(Modifier.width(10.dp))
            Row(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScrollRow(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                periodOptions.forEach { (key, label) ->
                    val selected = key == periodKey
                    Box(
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .clip(RoundedCornerShape(FxLayout.cardCorner))
                            .background(if (selected) FxColors.frost else FxColors.cardHi)
                            .clickable { periodKey = key }
                            .padding(horizontal = 9.dp, vertical = 6.dp),
                    ) {
                        Text(
                            label,
                            color = if (selected) FxColors.onFrost else FxColors.textDim,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        Text(
            text = "连训天数（含当前周期上限）",
            modifier = Modifier.padding(start = 4.dp),
            color = FxColors.text,
            fontSize = 13.sp,
        )

        Spacer(Modifier.height(6.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp)
                .horizontalScrollRow(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            dayOptions.forEach { (value, label) ->
                val selected = value == daysValue
                Box(
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .clip(RoundedCornerShape(FxLayout.cardCorner))
                        .background(if (selected) FxColors.frost else FxColors.cardHi)
                        .clickable { daysValue = value }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    Text(
                        label,
                        color = if (selected) FxColors.onFrost else FxColors.textDim,
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // The message reflects the number of locally cached stocks only; manual code entry works
        // either way.
        if (cachedStocks.isEmpty()) {
            Text(
                text = "本地还没有已下载的日K数据；仍可手动输入任意 A 股 / 港股 / 美股代码直接训练。",
                color = FxColors.textFaint,
                fontSize = 11.sp,
            )
        } else {
            Text(
                text = "已下载 ${cachedStocks.size} 只本地标的，可直接选择训练。",
                color = FxColors.textFaint,
                fontSize = 11.sp,
            )
        }

        errorMessage?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = FxColors.up, fontSize = 11.sp)
        }

        Spacer(Modifier.height(16.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(FxColors.frost, FxColors.frostDeep),
                    ),
                )
                .clickable {
                    // Only the code is required; name and anchor date are passed as they are and
                    // may be blank.
                    if (selectedCode.isBlank()) {
                        errorMessage = "请先选择训练标的"
                    } else {
                        errorMessage = null
                        // The argument order is code, name, period key, anchor date and day count.
                        onStart(selectedCode, selectedName, periodKey, anchorDate, daysValue)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Text("开始训练", color = FxColors.onFrost, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(24.dp))
        Text("最近历史训练", color = FxColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Matches records whose modeName contains "历史训练" and shows at most 10 of them.
        val historyRecords = AppStore.records.filter { it.modeName.contains("历史训练") }
        if (historyRecords.isEmpty()) {
            FxEmpty(icon = "🕰️", title = "还没有历史训练记录", subtitle = "~选标的与周期开始吧~")
        } else {
            RecordGroup(historyRecords.take(10))
        }
    }

    if (showTarget) {
        // Remembered inside the if block, so the search starts empty each time the dialog opens.
        var searchQuery by remember { mutableStateOf("") }
        val filteredStocks = cachedStocks.filter {
            searchQuery.isBlank() || it.name.contains(searchQuery) || it.code.contains(searchQuery, ignoreCase = true)
        }
        AlertDialog(
            onDismissRequest = { showTarget = false },
            confirmButton = {
                TextButton(onClick = { showTarget = false }) { Text("关闭") }
            },
            title = { Text("选择训练标的") },
            text = {
                Column {
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("搜索名称或代码") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = FxColors.text,
                            unfocusedTextColor = FxColors.text,
                            cursorColor = FxColors.frost,
                            focusedBorderColor = FxColors.frost,
                            unfocusedBorderColor = FxColors.hairline,
                        ),
                    )
                    Spacer(Modifier.height(8.dp))
                    Column(
                        modifier = Modifier
                            .height(240.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // The same notice covers both an empty cache and a search with no matches.
                        if (filteredStocks.isEmpty()) {
                            Text(
                                "本地还没有标的，先去「我的 → 行情数据管理」采集，或直接手动输入代码。",
                                color = FxColors.textFaint,
                                fontSize = 12.sp,
                            )
                        }
                        filteredStocks.forEach { stock ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Picking a stock sets code and name together and clears
                                        // the anchor date before closing the dialog.
                                        selectedCode = stock.code
                                        selectedName = stock.name
                                        anchorDate = ""
                                        showTarget = false
                                    }
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(stock.name, color = FxColors.text, fontSize = 13.sp)
                                    Text(
                                        stock.code.uppercase(),
                                        color = FxColors.textFaint,
                                        fontSize = 10.sp,
                                    )
                                }
                                Text(
                                    "${stock.count} 根",
                                    color = FxColors.textFaint,
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
            },
            containerColor = FxColors.sheetBg,
        )
    }
}

// Indents the row by 16dp at the start and makes it scroll horizontally.
@Composable
private fun Modifier.horizontalScrollRow(): Modifier =
    then(Modifier.padding(start = 16.dp))
        .horizontalScroll(rememberScrollState())
