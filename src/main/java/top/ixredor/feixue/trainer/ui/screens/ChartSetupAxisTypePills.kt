/*
 * Builds a row-scoped composable showing one pill per FxAxisType value, with the pill for the
 * current ChartPrefs.axisType selected.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import top.ixredor.feixue.trainer.core.ChartPrefs
import top.ixredor.feixue.trainer.core.FxAxisType
import top.ixredor.feixue.trainer.ui.components.FxPills

/**
 * Labels, selection and the callback all index the same list, so pill index i maps back to
 * types[i]; tapping the second pill stores types[1] as axisType.
 */
internal fun axisTypePills(
    prefs: MutableState<ChartPrefs>,
): @Composable RowScope.() -> Unit = {
    val types = FxAxisType.values().toList()
    FxPills(
        labels = types.map { it.label },
        selected = types.indexOf(prefs.value.axisType),
        onSelect = remember(types) { { i: Int -> prefs.value = prefs.value.copy(axisType = types[i]) } },
    )
}
