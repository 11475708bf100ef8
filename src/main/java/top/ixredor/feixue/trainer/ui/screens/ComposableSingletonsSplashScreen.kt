package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.ixredor.feixue.trainer.ui.theme.FxColors

internal object `ComposableSingletons$SplashScreenKt` {

    /**
     * Row content for a 稍后 (later) label in the dimmed text colour.
     */
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = "稍后",
            color = FxColors.textDim,
        )
    }
}
