/*
 * Builds the top hero block of the training tab: a tab bar with a wallet capsule, then, depending
 * on the tab, the user card, busted notice, stats panel and mode grid, or the workbook header, or
 * just a gap. TrainScreenHero turns TrainScreen's plain values and callbacks into relay states, so
 * TrainScreenHeroContent can read and write them like ordinary MutableState. Every write goes
 * straight to a callback, and every read returns what the read lambda gives, so this code stores
 * no UI state of its own. Tapping a mode tile writes a ModeIntro. That intro's onContinue later
 * writes the chosen mode (or the history flag), which reaches TrainScreen's callbacks. Fade and
 * slide come from two Animatables owned by the caller.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.core.FxModes
import top.ixredor.feixue.trainer.core.FxWorkbooks
import top.ixredor.feixue.trainer.data.UserState
import top.ixredor.feixue.trainer.ui.components.FrostedCapsule
import top.ixredor.feixue.trainer.ui.components.FrostedDeepPanel
import top.ixredor.feixue.trainer.ui.components.FrostedModeTile
import top.ixredor.feixue.trainer.ui.components.FrostedPanel
import top.ixredor.feixue.trainer.ui.components.GlassCapsule
import top.ixredor.feixue.trainer.ui.theme.FxLayout

/**
 * 训练 Tab 顶部 hero 的内容装配（过场动画 + 顶栏 Tab + 用户大卡 + 爆仓 + 战绩 + 模式网格）。
 */
internal class TrainScreenHeroContent(
    private val heroAlpha: Animatable<Float, AnimationVector1D>,
    private val heroSlide: Animatable<Float, AnimationVector1D>,
    private val user: UserState,
    private val tabState: MutableIntState,
    private val coinShownState: MutableFloatState,
    private val totalRankText: String,
    private val dailyRankText: String,
    private val onOpenTrainData: () -> Unit,
    private val onOpenRank: () -> Unit,
    private val onOpenLevel: () -> Unit,
    private val showStatHelpState: MutableState<Boolean>,
    private val setupModeState: MutableState<FxMode?>,
    private val introState: MutableState<ModeIntro?>,
    private val showHistoryState: MutableState<Boolean>,
) {
    /** 模式网格里的一格：序号、标题、强调色与点击动作。 */
    private class Tile(
        val idx: Int,
        val title: String,
        val accent: Color,
        val click: () -> Unit,
    )

    /**
     * hero 的过场动画包裹：透明度与纵向位移跟随两个动画值。
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        /**
         * The animatables are read inside the graphicsLayer block, not in composition, so their
         * frame-by-frame changes update the layer's alpha and offset without recomposing the whole
         * hero.
         */
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // translationY is in pixels, so a heroSlide value of 40f draws the hero 40 px
                    // lower until it animates back.
                    alpha = heroAlpha.value
                    translationY = heroSlide.value
                },
        ) {
            // ── 顶栏：模拟 / 练习册 / 指定训练 Tab 靠左，右侧钱包胶囊 ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(FxLayout.TopBarHeight)
                    .padding(horizontal = FxLayout.TopBarPadH),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tabs are indexed 0, 1, 2. A click writes tabState, which through RelayIntState
                // only calls onTabChange. The highlight moves only when the caller recomposes with
                // the new tab.
                HeaderTab("模拟", tabState.intValue == 0, onClick = { tabState.intValue = 0 })
                Spacer(Modifier.width(7.dp))
                HeaderTab("练习册", tabState.intValue == 1, onClick = { tabState.intValue = 1 })
                Spacer(Modifier.width(7.dp))
                HeaderTab("指定训练", tabState.intValue == 2, onClick = { tabState.intValue = 2 })

                // The weighted spacer takes all leftover width, pushing the wallet capsule to the
                // far right of the bar.
                Spacer(Modifier.weight(1f))
                // 「模拟」tab 用磨砂胶囊展示钱包
                if (tabState.intValue == 0) {
                    // Both capsules show the same coinShownState, so switching tabs changes only
                    // the capsule style, not the displayed amount.
                    FrostedCapsule(horizontal = 8.dp, vertical = 6.dp) {
                        CoinCapsuleContent(shown = coinShownState)
                    }
                } else {
                    // 练习册 / 指定训练 tab 用玻璃胶囊展示钱包
                    GlassCapsule(corner = 12.dp) {
                        GlassCapsuleContent(shown = coinShownState)
                    }
                }
            }

            // Only 0 and 1 have content. Any other tab value, including 2 or an unexpected number,
            // falls through to the spacer branch.
            if (tabState.intValue == 0) {
                Spacer(Modifier.height(FxLayout.GapAfterBar))

                // ── 大卡 ──
                FrostedDeepPanel(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp),
                    padding = 30.dp,
                ) {
                    // dailyRankText is already non-null here; it is empty until the caller
                    // supplies a daily rank.
                    DeepPanelContent(user, totalRankText, dailyRankText, onOpenTrainData, onOpenRank, onOpenLevel)
                }

                // ── 已爆仓时的说明面板 ──
                if (user.busted) {
                    // Shown only while user.busted is true. Its trailing 8 dp spacer adds to
                    // GapBeforeStat, so the gap before the stats panel grows when the notice is
                    // present.
                    FrostedPanel(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp),
                        cornerRadius = 22.dp,
                        padding = 12.dp,
                    ) {
                        BustedPanelContent(user)
                    }
                    Spacer(Modifier.height(8.dp))
                }

                Spacer(Modifier.height(FxLayout.GapBeforeStat))

                // ── 战绩面板 ──
                FrostedPanel(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = FxLayout.HeaderPadH),
                    padding = 10.dp,
                ) {
                    // Setting showStatHelpState to true reaches onOpenHdrDim through the relay.
                    // Reading it always yields false, so any help view inside depends on the
                    // caller.
                    StatPanelContent(user, showStatHelpState)
                }

                Spacer(Modifier.height(FxLayout.GapBeforeMode))

                // ── 模式网格：各模式 + 历史训练，每行 3 格 ──
                val cyclePalette = listOf(
                    Color(0xFF7C5CFF), Color(0xFFE5484D), Color(0xFF2F7DF6), Color(0xFF119DA4), Color(0xFFB07B4B),
                    Color(0xFF5B7794), Color(0xFF9C4DCC), Color(0xFF1F9E97), Color(0xFFF08A24),
                )
                // Accents cycle through the nine colours by position. For example, i = 9 gives 9 %
                // 9 = 0, reusing the first colour. Each tile's idx is its index in FxModes.all.
                val clickableTiles: List<Tile> = FxModes.all.mapIndexed { i, m ->
                    val accent = cyclePalette[i % cyclePalette.size]
                    // Each tile captures its own mode and accent, so selectMode builds the intro
                    // for that mode with the same colour as the tile.
                    Tile(i, m.name, accent) { selectMode(m, accent, setupModeState, introState) }
                }
                // The history tile has a fixed idx of 8, so it shows number 9 and takes the ninth
                // palette colour, regardless of how many modes precede it. Its click shows an
                // intro whose onContinue sets showHistoryState, which the relay turns into
                // onOpenHistory.
                val nonClickableTiles: List<Tile> = listOf(
                    Tile(
                        idx = 8, title = "历史训练", accent = cyclePalette[8],
                        click = {
                            introState.value = ModeIntro(
                                emoji = "🕰️",
                                name = "历史训练",
                                sub = "在线分钟行情 · 逐分钟决策",
                                desc = "用腾讯在线分钟行情回放某个历史交易日的分时与K线，逐根推进做买卖决策。不挂钩账户雪花币，仅作训练。支持 5分/15分/30分/60分 周期，可连训多天。",
                                accent = cyclePalette[8],
                                tags = listOf("逐分钟回放", "4种周期", "连训多天"),
                                enabled = true,
                                onContinue = { showHistoryState.value = true },
                            )
                        },
                    ),
                )

                // Mode tiles and the history tile are joined, then split into rows of three. For
                // example, 8 modes plus history makes 9 tiles, or three full rows.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    (clickableTiles + nonClickableTiles).chunked(3).forEach { row ->
                        Row(
                            modifier = Modifier,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each tile sits in a Box of weight 1f, so tiles in a row split its
                            // width equally. modeIndex is idx + 1, which makes the shown numbers
                            // start at 1.
                            row.forEach { tile ->
                                Box(modifier = Modifier.weight(1f)) {
                                    FrostedModeTile(
                                        title = tile.title,
                                        modeIndex = tile.idx + 1,
                                        color = tile.accent,
                                        onClick = tile.click,
                                    )
                                }
                            }
                        }
                    }
                }

                // This trailing gap appears only under tab 0; the other tabs end with their own
                // blocks.
                Spacer(Modifier.height(FxLayout.GapAfterMode))
            } else if (tabState.intValue == 1) {
                // ── 练习册 ──
                WorkbookHeaderBlock(FxWorkbooks.all.size)
            } else {
                // 指定训练 Tab 仅留间距
                Spacer(Modifier.height(8.dp))
            }
        }
    }

    /**
     * Builds the intro card for a mode and publishes it through introState. The mode itself is
     * written to setupModeState only when the intro's onContinue runs, not on the tile tap.
     */
    private fun selectMode(
        mode: FxMode,
        accent: Color,
        setupModeState: MutableState<FxMode?>,
        introState: MutableState<ModeIntro?>,
    ) {
        // Only the mode with id "futures" has its description replaced; every other mode keeps
        // mode.desc.
        val desc = if (mode.id == "futures") "缺少数据，待后续开放。" else mode.desc
        // listOfNotNull drops the tags whose conditions fail. For example, bars 120, leverage
        // 10.0, t0 true and vip false give "120根K线", the market, "10倍杠杆" and "T+0回转". Leverage 1.0
        // adds no tag, and toInt truncates, so 2.5 shows as 2倍. enabled is passed on from the mode
        // as it is.
        introState.value = ModeIntro(
            emoji = mode.emoji, name = mode.name, sub = mode.sub, desc = desc,
            accent = accent,
            tags = listOfNotNull(
                "${mode.bars}根K线",
                mode.market,
                if (mode.leverage > 1.0) "${mode.leverage.toInt()}倍杠杆" else null,
                if (mode.t0) "T+0回转" else null,
                if (mode.vip) "会员玩法" else null,
            ),
            enabled = mode.enabled,
            onContinue = { setupModeState.value = mode },
        )
    }

}

/**
 * 训练 Tab 顶部 hero：把 TrainScreen 交来的取值与回调接到按状态写成的 [TrainScreenHeroContent]。
 */
@Composable
internal fun LazyItemScope.TrainScreenHero(
    heroAlpha: Animatable<Float, AnimationVector1D>,
    heroSlide: Animatable<Float, AnimationVector1D>,
    user: UserState,
    tab: Int,
    onTabChange: (Int) -> Unit,
    coinShown: MutableFloatState,
    totalRankText: String,
    dailyRankText: String?,
    onOpenTrainData: () -> Unit,
    onOpenRank: () -> Unit,
    onOpenLevel: () -> Unit,
    onOpenHdrDim: () -> Unit,
    onPickMode: (FxMode) -> Unit,
    onShowIntro: (ModeIntro) -> Unit,
    onOpenHistory: () -> Unit,
) {
    // Each state the content writes hands the new value on to TrainScreen's callback.
    val content = TrainScreenHeroContent(
        heroAlpha, heroSlide, user,
        RelayIntState({ tab }, onTabChange),
        coinShown,
        totalRankText,
        // Until the daily rank arrives the line stays empty.
        dailyRankText.orEmpty(),
        onOpenTrainData, onOpenRank, onOpenLevel,
        RelayState({ false }) { if (it) onOpenHdrDim() },
        RelayState<FxMode?>({ null }) { it?.let(onPickMode) },
        RelayState<ModeIntro?>({ null }) { it?.let(onShowIntro) },
        RelayState({ false }) { if (it) onOpenHistory() },
    )
    // invoke is an extension on LazyItemScope declared inside TrainScreenHeroContent, so it needs
    // the content object as dispatch receiver and this LazyItemScope as extension receiver. A
    // fresh content object is built on every recomposition.
    with(content) { invoke() }
}

// 钱包胶囊里的雪花币（模拟 Tab 磨砂，其余玻璃）。
@Composable
private fun RowScope.CoinCapsuleContent(shown: MutableFloatState) = frostedCoinCount(shown)

/**
 * Glass-styled counterpart of CoinCapsuleContent, used by the tabs other than 0. It only forwards
 * to glassCoinCount.
 */
@Composable
private fun RowScope.GlassCapsuleContent(shown: MutableFloatState) = glassCoinCount(shown)

// 大卡：段位、局数与两条排名。
@Composable
private fun BoxScope.DeepPanelContent(
    user: UserState,
    totalRankText: String,
    dailyRankText: String,
    onOpenTrainData: () -> Unit,
    onOpenRank: () -> Unit,
    onOpenLevel: () -> Unit,
) = with(LevelHeroPanel(user, totalRankText, dailyRankText, onOpenTrainData, onOpenRank, onOpenLevel)) { Content() }

// 爆仓说明。
@Composable
private fun ColumnScope.BustedPanelContent(user: UserState) = with(SnowCoinWarning(user)) { Content() }

// 战绩四格。
@Composable
private fun ColumnScope.StatPanelContent(user: UserState, showStatHelp: MutableState<Boolean>) =
    with(StatsRow(user, showStatHelp)) { Content() }

/** 读写都转给回调的状态：按状态写成的部件由此接到取值与回调。 */
internal class RelayState<T>(private val read: () -> T, private val write: (T) -> Unit) : MutableState<T> {
    /**
     * No value is stored: the getter calls read each time and the setter only calls write. For
     * example, after setting true on RelayState({ false }), reading still gives false.
     */
    override var value: T
        get() = read()
        set(v) = write(v)
    /**
     * component2 returns the write callback itself, so a destructured setter skips the value
     * property.
     */
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = write
}

/**
 * Int counterpart of RelayState, used for the tab so that reads always reflect the caller's
 * current tab.
 */
private class RelayIntState(private val read: () -> Int, private val write: (Int) -> Unit) : MutableIntState {
    override var intValue: Int
        get() = read()
        set(v) = write(v)
    /**
     * Like RelayState, destructuring gives the current read and the raw write callback.
     */
    override fun component1(): Int = intValue
    override fun component2(): (Int) -> Unit = write
}
