/*
 * Binds the maMain switch to the shared ChartPrefs state.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import top.ixredor.feixue.trainer.core.ChartPrefs
import top.ixredor.feixue.trainer.ui.components.FxSwitch

@Composable
internal fun RowScope.MaMainSwitch(state: MutableState<ChartPrefs>) {
    // Assigning a new copy, rather than changing the value in place, is what notifies readers of
    // state.
    FxSwitch(state.value.maMain) { state.value = state.value.copy(maMain = it) }
}
