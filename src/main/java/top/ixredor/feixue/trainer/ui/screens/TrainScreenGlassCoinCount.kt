/*
 * Draws the same label, gap and animated number as frostedCoinCount, with a translucent white
 * label and a white number for the glass capsule.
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

// 玻璃胶囊内的雪花币计数。
@Composable
internal fun RowScope.glassCoinCount(coinShown: MutableFloatState) {
    // An alpha of 0x66 is 102 of 255, so the label is about 40 percent opaque white.
    Text("雪花币", color = Color(0x66FFFFFF), fontSize = 12.sp, maxLines = 1)
    Spacer(Modifier.width(4.dp))
    // The fraction is dropped, so 99.7 becomes 99 and the ticker only moves at whole coins.
    TickerText(
        target = coinShown.floatValue.toLong(), fontSize = 14.sp,
        color = Color.White, fontWeight = FontWeight.Bold,
    )
}
