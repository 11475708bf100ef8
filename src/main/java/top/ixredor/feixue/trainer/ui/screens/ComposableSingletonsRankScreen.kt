package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable slots used by the rank screen. (Named without the compiler's `$…Kt` form, which
 * the Compose compiler generates itself for RankScreen.kt and which would clash.)
 */
internal object ComposableSingletonsRankScreen {

    /**
     * A 20dp Spacer emitted as a lazy-list item, giving blank space inside the list's scrolling
     * content.
     */
    internal val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(20.dp))
    }

    /**
     * Row content with the fixed label 年度考试 (annual exam).
     */
    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(text = "年度考试")
    }

    /**
     * Both this slot and lambda-4 show RankScreen with a no-op back.
     */
    internal val `lambda-3`: @Composable () -> Unit = {
        RankScreen(onBack = {})
    }

    internal val `lambda-4`: @Composable () -> Unit = {
        RankScreen(onBack = {})
    }
}
