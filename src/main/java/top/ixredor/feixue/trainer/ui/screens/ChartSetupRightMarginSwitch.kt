/*
 * Returns a row-scoped composable switch that shows and edits the rightMargin flag of the shared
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
 * The callback is remembered once and reads prefs.value when invoked, so only rightMargin changes
 * in the copy.
 */
internal fun rightMarginSwitch(
    prefs: MutableState<ChartPrefs>,
): @Composable RowScope.() -> Unit = {
    FxSwitch(
        checked = prefs.value.rightMargin,
        onCheckedChange = remember { { v: Boolean -> prefs.value = prefs.value.copy(rightMargin = v) } },
    )
}
