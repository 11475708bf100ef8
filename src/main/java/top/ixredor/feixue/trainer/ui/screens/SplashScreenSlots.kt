/*
 * Provides the dimmed 稍后 text as a RowScope slot, so it must be placed inside a row-based content
 * lambda.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.ixredor.feixue.trainer.ui.theme.FxColors

internal object SplashScreenSlots {

    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "稍后",
            color = FxColors.textDim,
        )
    }
}
