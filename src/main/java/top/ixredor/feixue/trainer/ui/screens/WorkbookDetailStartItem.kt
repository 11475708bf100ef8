/*
 * Renders the start button as a lazy list item. The constructor captures the callback, workbook id
 * and done count, and invoking the extension emits a spacer followed by the clickable gradient
 * box. It must be called inside a lazy list item block, because the operator needs that receiver.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Gradient pill item that starts a session from index 0. Label flips to
 * "继续练习" once at least one question is already done.
 */
internal class WorkbookDetailStartItem(private val onStart: (String, Int) -> Unit, private val bookId: String, private val done: Int) {
    @Composable
    operator fun LazyItemScope.invoke() {
            Spacer(Modifier.height(6.dp))
            // Height 46dp with a 23dp corner radius, exactly half, so both ends are full
            // semicircles. The clip comes before background and clickable so the gradient and the
            // press ripple stay inside the rounded shape.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(RoundedCornerShape(23.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color(0xFF2F6BFF), Color(0xFF4FA9FF)),
                        ),
                    )
                    .clickable { onStart(bookId, 0) },
                contentAlignment = Alignment.Center,
            ) {
                // Only an exact zero picks the first label; any other value, negative included,
                // shows the second.
                Text(
                    if (done == 0) "开始练习" else "继续练习",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
    }
}
