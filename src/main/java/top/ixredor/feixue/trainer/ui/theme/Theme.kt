/*
 * Builds the app's Material 3 theme from the FxColors palette and keeps older brand colour names
 * as getters over it; FeiXueTheme picks a light or dark scheme and wraps its content in
 * MaterialTheme.
 */
package top.ixredor.feixue.trainer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * 兼容别名：映射到 [FxColors] 调色板。
 */
val brandDark get() = FxColors.bg
/**
 * Each alias is a getter, so every read returns FxColors' current value rather than one fixed when
 * the file loads.
 */
val brandPurple get() = FxColors.cardHi
val brandGold get() = FxColors.gold
val brandRed get() = FxColors.up
val brandGreen get() = FxColors.down

/**
 * 不使用动态取色：按 [FxColors.light] 选择浅色或深色配色。
 */
@Composable
fun FeiXueTheme(content: @Composable () -> Unit) {
    // Both branches pass the same FxColors values; only the base scheme differs, so roles not set
    // here keep the light or dark defaults.
    val scheme = if (FxColors.light) {
        lightColorScheme(
            primary = FxColors.frost,
            onPrimary = FxColors.onFrost,
            secondary = FxColors.frostDeep,
            background = FxColors.bg,
            onBackground = FxColors.text,
            surface = FxColors.card,
            onSurface = FxColors.text,
            error = FxColors.up,
        )
    } else {
        darkColorScheme(
            primary = FxColors.frost,
            onPrimary = FxColors.onFrost,
            secondary = FxColors.frostDeep,
            background = FxColors.bg,
            onBackground = FxColors.text,
            surface = FxColors.card,
            onSurface = FxColors.text,
            error = FxColors.up,
        )
    }
    MaterialTheme(
        colorScheme = scheme,
        content = content,
    )
}
