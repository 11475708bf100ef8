/*
 * Returns a row-scoped composable switch that reads and writes the watermark flag of the shared
 * ChartPrefs state.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import top.ixredor.feixue.trainer.core.ChartPrefs
import top.ixredor.feixue.trainer.ui.components.FxSwitch

/**
 * Each change stores a copy of the latest prefs with only watermark replaced by the switch's new
 * value.
 */
internal fun watermarkSwitch(
    prefs: MutableState<ChartPrefs>,
): @Composable RowScope.() -> Unit = {
    FxSwitch(
        checked = prefs.value.watermark,
        onCheckedChange = remember { { v: Boolean -> prefs.value = prefs.value.copy(watermark = v) } },
    )
}
