/*
 * Every value here is a getter rather than a stored field, so each read goes through light, which
 * reads skin. A composable that reads any skin-dependent color is therefore tied to skin and picks
 * up the new palette after setSkin or a direct write to skin. Several values return one color in
 * both skins and ignore it: night, onFrost, onGold, highlight, sellBlue, the glass and onDark
 * colors, and goldBrush. levelBg and levelIndex share one clamp, so any Int maps to one of the
 * seven badge slots.
 */
package top.ixredor.feixue.trainer.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.ranges.coerceIn

/**
 * 语义化配色：按当前皮肤（[FxSkin]）取值。
 */
object FxColors {
    /**
     * 当前配色皮肤：Compose 状态，读取即订阅，写入后读取 FxColors 的 Composable 随之重组。
     */
    var skin by mutableStateOf(FxSkin.LIGHT)
    /** 切换配色皮肤。 */
    // The setter of skin already compiles to setSkin on the JVM, so this one takes another JVM name.
    @JvmName("applySkin")
    fun setSkin(value: FxSkin) { skin = value }
    /**
     * Only LIGHT gives true, and DARK, the only other FxSkin, takes the second branch of each
     * choice below.
     */
    val light get() = skin == FxSkin.LIGHT

    // ===== 中性 / 界面 =====
    /** 深色底（不随皮肤变）。 */
    val night get() = Color(0xFF080D1A)
    /** 页面底。 */
    val bg get() = Color(if (light) 0xFFF1F2F7 else 0x99141C30)
    /** 内容页底。 */
    val pageBg get() = Color(if (light) 0xFFF1F2F7 else 0xFF121A2C)
    /** 浮层正文区底。 */
    val sheetBg get() = Color(if (light) 0xFFFFFFFF else 0xFF1B2336)
    /** 抬起块（卡片）。 */
    val card get() = if (light) Color(0xFFFFFFFF) else Color(0x26FFFFFF)
    /** 凹陷块（输入框 / 次级块）。 */
    val cardHi get() = if (light) Color(0xFFF5F6FA) else Color(0x14FFFFFF)
    /** 发丝线 / 分割。 */
    val hairline get() = if (light) Color(0xFFEDEFF4) else Color(0x1AFFFFFF)
    /** 块边框。 */
    val border get() = if (light) Color(0xFFE9EBF1) else Color(0x2EFFFFFF)
    /** 块边框的别名（[border]）。 */
    val edge get() = border
    val shadow get() = Color(if (light) 0x0D0F172A else 0x40000000)
    /**
     * In the dark skin scrim returns the same color as pageBg does, while the light skin uses a
     * value of its own.
     */
    val scrim get() = if (light) Color(0x66000000) else Color(0xFF121A2C)
    val tint get() = if (light) Color(0xFFF7F8FB) else Color(0x14FFFFFF)
    /** 设置面板内的组背景。 */
    val setBg get() = if (light) Color(0xFFF3F4F8) else Color(0x1AFFFFFF)
    /** 设置面板内的输入框底。 */
    val setField get() = if (light) Color(0xFFFFFFFF) else Color(0x26FFFFFF)
    // ===== 训练/交易业务界面 =====
    /** 交易+训练页底。 */
    val bizBg get() = Color(if (light) 0xFFF1F2F7 else 0x99141C30)
    val bizBgBlue get() = Color(if (light) 0xFFF2F4FE else 0x99162038)

    /** 电蓝。 */
    val frost get() = Color(if (light) 0xFF0A59F7 else 0xFF4D8BFF)
    val frostDeep get() = Color(if (light) 0xFF0747C7 else 0xFF2F6BE0)
    /** 浅电蓝 —— 辉光 / 描边用。 */
    val frostSoft get() = Color(if (light) 0xFF6FA0FA else 0xFF8FB8FF)
    /** 纯白 —— 冰蓝底上的前景字。 */
    val onFrost get() = Color(0xFFFFFFFF)
    val text get() = Color(if (light) 0xFF000000 else 0xFFFFFFFF)
    val textDim get() = Color(if (light) 0xFF666666 else 0xFFD7D7D7)
    /** 次级文字的别名（[textDim]）。 */
    val textSub get() = textDim
    val textFaint get() = Color(if (light) 0xFF999999 else 0xFF9A9A9A)
    val textGhost get() = Color(if (light) 0xFFB1BBD0 else 0xFF7A7A7A)
    /**
     * In the light skin aurora and down share one color, but in the dark skin they differ.
     */
    val aurora get() = Color(if (light) 0xFF00A344 else 0xFF35DF7E)
    val gold get() = Color(if (light) 0xFFF5A623 else 0xFFFFC53D)
    val goldDeep get() = Color(if (light) 0xFFD98A0B else 0xFFE0A020)
    /** 金底上的字。 */
    val onGold get() = Color(0xFF3A2600)
    /**
     * highlight, like sellBlue below, is one color for both skins.
     */
    val highlight get() = Color(0xFFFFEB3B)
    val violet get() = Color(if (light) 0xFF5256D5 else 0xFF7B7EFF)
    val sellBlue get() = Color(0xFF4088F9)
    val pink get() = Color(if (light) 0xFFD63384 else 0xFFF8579E)

    // ===== 功能 / 状态 =====
    val up get() = Color(if (light) 0xFFE63248 else 0xFFF2495E) // 上涨
    val down get() = Color(if (light) 0xFF00A344 else 0xFF19C263) // 下跌
    /** 排名角标红（与上涨同色）。 */
    val richBadge get() = up
    /**
     * bustBadge repeats frost's literals for each skin instead of aliasing it, so editing frost
     * leaves this badge unchanged.
     */
    val bustBadge get() = Color(if (light) 0xFF0A59F7 else 0xFF4D8BFF)

    /** 毛玻璃卡填充 / 描边。 */
    val glassFill get() = Color(0x0DFFFFFF)
    val glassStroke get() = Color(0x14FFFFFF)
    /** 深色底上的弱化文字。 */
    val onDarkDim get() = Color(0x66FFFFFF)
    val onDarkFaint get() = Color(0x33FFFFFF)

    // 等级徽章底色 Lv1→Lv7。
    private val levelBgs = listOf(
        Color(0xFF0E3929), Color(0xFF151A1B), Color(0xFF060A30), Color(0xFF86510E),
        Color(0xFF21063E), Color(0xFF540E3C), Color(0xFF560808),
    )
    /**
     * Level 1 maps to index 0 and level 7 to index 6. Input outside that range is clamped, so
     * level 0 or -3 gets the Lv1 color and level 12 gets the Lv7 color, and no level throws.
     */
    fun levelBg(level: Int): Color = levelBgs[(level - 1).coerceIn(0, 6)]

    /** 等级对应的下标（夹在 0..6）。 */
    fun levelIndex(level: Int): Int = (level - 1).coerceIn(0, 6)

    // ===== 渐变笔刷 =====
    val headerBrush: Brush
        get() = if (light) Brush.verticalGradient(listOf(Color(0xFF0B1230), Color(0xFF060A1E)))
                else Brush.verticalGradient(listOf(Color(0xFF12182E), Color(0xFF080B16)))
    /**
     * Equals the final color stop of headerBrush for the same skin, in both light and dark.
     */
    val headerFade: Color get() = Color(if (light) 0xFF060A1E else 0xFF080B16)
    /**
     * A new Brush is built on every read, using the gradient pair for the skin at that moment.
     */
    val primaryBrush: Brush
        get() = if (light) Brush.horizontalGradient(listOf(Color(0xFF2B72FF), Color(0xFF0A59F7)))
                else Brush.horizontalGradient(listOf(Color(0xFF6FA0FF), Color(0xFF3F7BEF)))
    val vipBrush: Brush
        get() = if (light) Brush.horizontalGradient(listOf(Color(0xFF2B2F45), Color(0xFF16192B)))
                else Brush.horizontalGradient(listOf(Color(0xFF3A4E78), Color(0xFF1C2A44)))
    val goldBrush: Brush get() = Brush.horizontalGradient(listOf(Color(0xFFFFD98A), Color(0xFFF0A93B)))
}
