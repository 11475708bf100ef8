/*
 * Returns a row-scoped composable switch bound to a plain Boolean state instead of ChartPrefs.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import top.ixredor.feixue.trainer.ui.components.FxSwitch

/**
 * Writes are inverted too, so turning the switch on stores false in upIsRed and turning it off
 * stores true.
 */
internal fun greenUpSwitch(
    upIsRed: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    // The switch is on when upIsRed is off.
    FxSwitch(
        checked = !upIsRed.value,
        onCheckedChange = remember { { v: Boolean -> upIsRed.value = !v } },
    )
}
