/*
 * Renders the bust notice as one Text whose closing sentence depends on the user's VIP flag; it
 * never checks the coin balance, so the caller decides when to show it.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import top.ixredor.feixue.trainer.data.UserState

/** Bankruptcy notice. VIP users are reset automatically, others are pointed to
 *  their reset cards. */
class SnowCoinWarning(private val user: UserState) {
    @Composable
    fun ColumnScope.Content() {
        // The if expression is the right operand of +, so for a non-VIP user holding 2 reset cards
        // the count 2 is put into the second sentence.
        Text(
            text = "雪花币已低于 5,000，处于破产状态。" +
                if (user.vip) "会员将在结算后自动重置为 1 万。"
                else "可使用雪花重置卡（持有 ${user.resetCards} 张）恢复为 1 万。",
            color = Color(0xF2FFFFFF),
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}
