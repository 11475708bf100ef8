/*
 * Returns a row-scoped composable that displays ChartPrefs.initCount as text with a fixed unit
 * label.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import top.ixredor.feixue.trainer.core.ChartPrefs
import top.ixredor.feixue.trainer.ui.components.FxValueField

/**
 * Tapping never edits prefs: it only sets picker to the key "count", and initCount keeps its value
 * until something else changes it.
 */
internal fun initCountField(
    prefs: MutableState<ChartPrefs>,
    picker: MutableState<String?>,
): @Composable RowScope.() -> Unit = {
    FxValueField(
        value = prefs.value.initCount.toString(),
        unit = "根",
        onClick = remember { { picker.value = "count" } },
    )
}
