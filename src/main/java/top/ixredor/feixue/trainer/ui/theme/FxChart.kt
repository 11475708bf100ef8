/*
 * Holds the chart and trading palette as fixed values. The colors are stored once, when the object
 * is first used, and nothing here reads FxColors.skin, so the chart looks the same in both skins.
 * The four brushes are getters, so each read creates a fresh gradient.
 */
package top.ixredor.feixue.trainer.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * 交易图表配色：固定深色，不随 [FxColors] 的皮肤切换。
 */
object FxChart {
    // ── 深色交易界面底 / 文字 / 线 ──
    val bg: Color = Color(0xFF0B0F1A)
    val card: Color = Color(0xFF141A28)
    val cardHi: Color = Color(0xFF1E2637)
    val hairline: Color = Color(0x1AFFFFFF)
    /**
     * border is set to the same value as hairline, but they are separate fields, so changing one
     * leaves the other as it is.
     */
    val border: Color = Color(0x1AFFFFFF)
    val text: Color = Color(0xFFFFFFFF)
    val textDim: Color = Color(0xB3FFFFFF)
    val textFaint: Color = Color(0x80FFFFFF)
    val textGhost: Color = Color(0x4DFFFFFF)
    val night: Color = Color(0xFF080D1A)
    val aurora: Color = Color(0xFF35DF7E)

    // ── 涨跌（红涨绿跌）──
    val up: Color = Color(0xFFDF3536)
    /**
     * down shares its value with aurora, while up and buyBtn are two different values.
     */
    val down: Color = Color(0xFF35DF7E)

    // ── 买卖 / 持有按钮 ──
    val buyBtn: Color = Color(0xFFE63248)
    val sellBtn: Color = Color(0xFF4088F9)
    val holdBtn: Color = Color(0xFF5256D5)

    // ── 网格 / 阴影 / 遮罩 ──
    val grid: Color = Color(0x14FFFFFF)
    val shadow: Color = Color(0x66000000)
    val scrim: Color = Color(0xB3000000)
    val tint: Color = Color(0xFF182031)

    // ── 金色 ──
    val gold: Color = Color(0xFFFFC53D)
    val goldDeep: Color = Color(0xFFE0A020)
    val onGold: Color = Color(0xFF3A2600)

    // ── 冰蓝 ──
    val frost: Color = Color(0xFF4D8BFF)
    val frostDeep: Color = Color(0xFF2F6BE0)
    val frostSoft: Color = Color(0xFF8FB8FF)
    val onFrost: Color = Color(0xFFFFFFFF)

    // 角标底色
    val richBadge: Color = Color(0xFFDF3536)
    val bustBadge: Color = Color(0xFF4D8BFF)

    val headerBrush: Brush
        get() = Brush.verticalGradient(listOf(Color(0xFF161D33), Color(0xFF0B0F1A)))

    val primaryBrush: Brush
        get() = Brush.horizontalGradient(listOf(Color(0xFF2B72FF), Color(0xFF0A59F7)))

    val vipBrush: Brush
        get() = Brush.horizontalGradient(listOf(Color(0xFF3A4E78), Color(0xFF1C2A44)))

    /**
     * goldBrush uses the same two stops as FxColors.goldBrush.
     */
    val goldBrush: Brush
        get() = Brush.horizontalGradient(listOf(Color(0xFFFFD98A), Color(0xFFF0A93B)))
}
