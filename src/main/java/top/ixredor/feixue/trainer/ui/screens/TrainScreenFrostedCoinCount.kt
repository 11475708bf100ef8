/*
 * Draws the coin balance inside a Row as a small dark grey label, a 4 dp gap and a bold blue
 * animated number.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.ui.components.TickerText

// 毛玻璃胶囊内的雪花币计数。
@Composable
internal fun RowScope.frostedCoinCount(coinShown: MutableFloatState) {
    // maxLines = 1 keeps the label on one line when the row is tight.
    Text("雪花币", color = Color(0xFF6B7793), fontSize = 12.sp, maxLines = 1)
    Spacer(Modifier.width(4.dp))
    // toLong truncates toward zero, so 12.9 shows as 12, and TickerText only gets a new target at
    // each whole coin.
    TickerText(
        target = coinShown.floatValue.toLong(), fontSize = 14.sp,
        color = Color(0xFF0A59F7), fontWeight = FontWeight.Bold,
    )
}
