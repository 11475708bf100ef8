/*
 * Returns a row-scoped composable whose switch reflects ChartPrefs.lastLine and saves each toggle
 * into the shared prefs state.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import top.ixredor.feixue.trainer.core.ChartPrefs
import top.ixredor.feixue.trainer.ui.components.FxSwitch

/**
 * Each toggle replaces prefs.value with a copy differing only in lastLine, so readers of that
 * state see the new flag.
 */
internal fun lastLineSwitch(
    prefs: MutableState<ChartPrefs>,
): @Composable RowScope.() -> Unit = {
    FxSwitch(
        checked = prefs.value.lastLine,
        onCheckedChange = remember { { v: Boolean -> prefs.value = prefs.value.copy(lastLine = v) } },
    )
}
