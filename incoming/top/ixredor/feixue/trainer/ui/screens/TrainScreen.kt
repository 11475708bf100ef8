package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import top.ixredor.feixue.trainer.core.FxCloud
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.core.WorkbookStore
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.ui.components.RefLevelBackground
import top.ixredor.feixue.trainer.ui.theme.FxColors

private val FxHdrDim = Color(0xB3FFFFFF)
private val RayGold = Color(0xFFFFE9B8)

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
    var dailyRank by remember { mutableStateOf<top.ixredor.feixue.trainer.core.CloudMyRank?>(null) }

    val user = AppStore.user
    // 首次进入时拉取赛季榜与今日日榜名次
    LaunchedEffect(Unit) {
        // Both fetches run once, one after the other. Until they return, the texts show the
        // unranked or null state.
        seasonRank = FxCloud.fetchMySeasonRank()
        dailyRank = FxCloud.fetchMyDailyRank(FxFormat.today())
    }
    // 展示用总排名：名次 > 0 才显示，否则「未上榜」
    val totalRank = seasonRank?.rank?.takeIf { it > 0 }
    val totalRankText = totalRank?.let { "第 $it 名" } ?: "未上榜"
    // 展示用日榜名次与得分增减；未拉到日榜时为 null
    val dailyRankText = dailyRank?.let {
        // A rank of 0 or less counts as not ranked. The sign and the absolute value are built
        // separately, so rank 3 with value -12 reads "日榜 第3名 -" followed by FxFormat.num(12).
        if (it.rank > 0) {
            "日榜 第${it.rank}名 ${if (it.value >= 0) "+" else "-"}${FxFormat.num(Math.abs(it.value))}"
        } else {
            "日榜 未上榜"
        }
    }

    // 雪币数变化时平滑过渡显示值
    val shownCoin = remember { mutableFloatStateOf(user.snowCoin.toFloat()) }
    LaunchedEffect(user.snowCoin) {
        // The shown value starts equal to the coin count, so nothing animates on first
        // composition.
        if (user.snowCoin != shownCoin.floatValue.toDouble()) {
            // This starts from the currently shown value, so a coin change mid-animation cancels
            // the old effect and continues smoothly from where the display stopped.
            animate(shownCoin.floatValue, user.snowCoin.toFloat(), animationSpec = tween(700, easing = FastOutSlowInEasing)) { v, _ -> shownCoin.floatValue = v }
        }
    }
    // 首屏头部淡入与上滑
    val heroAlpha = remember { Animatable(0f) }
    val heroSlide = remember { Animatable(48f) }
    LaunchedEffect(Unit) {
        // The alpha and slide run in two coroutines so they play together over 1000 ms. Awaiting
        // them one after the other would take 2000 ms.
        launch { heroAlpha.animateTo(1f, tween(1000, easing = FastOutSlowInEasing)) }
        launch { heroSlide.animateTo(0f, tween(1000, easing = FastOutSlowInEasing)) }
    }

    RefLevelBackground(FxColors.levelIndex(user.level.lv), tab, true) {
        LazyColumn(Modifier.fillMaxSize()) {
            // ─ 头部卡片 ─
            item {
                TrainScreenHero(
                    heroAlpha = heroAlpha,
                    heroSlide = heroSlide,
                    user = user,
                    tab = tab,
                    onTabChange = { tab = it },
                    coinShown = shownCoin.floatValue,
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

            // Any tab value other than 0 or 1 shows the history list.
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
                        TrainScreenHistoryList(onStartMatch = onStartMatch)
                    }
                }
            }
        }
        // ── 统计项说明弹窗 ──
        if (showStatHelp) {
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
            TrainHistoryContent(onDismiss = { showHistory = false }, onStartHistory = onStartHistory)
        }

        // ── 模式引导窗：继续时先关窗再执行引导的后续动作 ──
        intro?.let {
            ModeIntroDialog(it, onDismiss = { intro = null }) {
                // Keep the continuation in a local and clear intro before calling it, so the
                // dialog closes first and a continuation that sets intro again is not overwritten.
                val cont = it.onContinue
                intro = null
                cont()
            }
        }
        // 模式选项设置：确认后保存选项并按所选题数开始
        setupMode?.let { mode ->
            val cfg = AppStore.optionsOf(mode.id)
            ModeSetupSheet(mode, cfg, { setupMode = null }) { opt, count ->
                AppStore.setOptions(mode.id, opt)
                // Options are saved and the sheet closed before the match starts. Every mode
                // started here passes null for the three extra arguments.
                setupMode = null
                onStartMatch(mode, count, opt, null, null, null)
            }
        }
    }
}
