/*
 * Returns a row-scoped composable whose switch mirrors ChartPrefs.costLine and writes each toggle
 * back into the shared prefs state.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import top.ixredor.feixue.trainer.core.ChartPrefs
import top.ixredor.feixue.trainer.ui.components.FxSwitch

/**
 * The remembered callback reads prefs.value only when fired, so the copy keeps every other field
 * current.
 */
internal fun costLineSwitch(
    prefs: MutableState<ChartPrefs>,
): @Composable RowScope.() -> Unit = {
    FxSwitch(
        checked = prefs.value.costLine,
        onCheckedChange = remember { { v: Boolean -> prefs.value = prefs.value.copy(costLine = v) } },
    )
}
