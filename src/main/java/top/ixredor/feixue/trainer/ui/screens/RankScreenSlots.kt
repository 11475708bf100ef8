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
internal object RankScreenSlots {

    /**
     * A 20dp Spacer emitted as a lazy-list item, giving blank space inside the list's scrolling
     * content.
     */
    internal val listEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(20.dp))
    }

    /**
     * Row content with the fixed label 年度考试 (annual exam).
     */
    internal val annualExamLabel: @Composable RowScope.() -> Unit = {
        Text(text = "年度考试")
    }

    /**
     * Both this slot and standaloneScreenCopy show RankScreen with a no-op back.
     */
    internal val standaloneScreen: @Composable () -> Unit = {
        RankScreen(onBack = {})
    }

    internal val standaloneScreenCopy: @Composable () -> Unit = {
        RankScreen(onBack = {})
    }
}
