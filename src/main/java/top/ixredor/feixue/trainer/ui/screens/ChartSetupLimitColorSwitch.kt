/*
 * Returns a row-scoped composable switch tied to the limitColor flag inside the shared ChartPrefs
 * state.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import top.ixredor.feixue.trainer.core.ChartPrefs
import top.ixredor.feixue.trainer.ui.components.FxSwitch

/**
 * Toggling assigns a new ChartPrefs built by copy instead of mutating the old one, with other
 * fields taken from prefs.value at tap time.
 */
internal fun limitColorSwitch(
    prefs: MutableState<ChartPrefs>,
): @Composable RowScope.() -> Unit = {
    FxSwitch(
        checked = prefs.value.limitColor,
        onCheckedChange = remember { { v: Boolean -> prefs.value = prefs.value.copy(limitColor = v) } },
    )
}
