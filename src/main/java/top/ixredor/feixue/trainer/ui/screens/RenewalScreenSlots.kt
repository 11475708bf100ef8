/*
 * Holds composable slots for the expired-account renewal screen. expiredCard stacks a centered
 * title, the account name from FxUser, an explanation and the renewal contact into the enclosing
 * column. renewContact renders the contact text, and the card wraps it in a selection container so
 * it can be long-pressed and copied. Both slots read FxUser each time they compose rather than
 * taking parameters.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FxUser
import top.ixredor.feixue.trainer.ui.theme.FxColors

/**
 * 续费页 — 账号到期提示卡片。
 *
 * 续费联系方式、账号名从 [FxUser] 读取。
 */
internal object RenewalScreenSlots {

    /**
     * Kept as a separate lambda value so expiredCard can pass it directly as the
     * SelectionContainer content. It renders large, bold, frost-colored text centered across the
     * full width.
     */
    internal val renewContact: @Composable () -> Unit = {
        Text(
            text = FxUser.renewWechat,
            modifier = Modifier.fillMaxWidth(),
            color = FxColors.frost,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * This is an extension on ColumnScope, so it must be invoked inside a Column. A blank or
     * whitespace-only username falls back to the not-logged-in label: for example "  " shows
     * 账号：未登录, while "abc" shows 账号：abc.
     */
    internal val expiredCard: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "账号已到期",
            modifier = Modifier.fillMaxWidth(),
            color = FxColors.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(8.dp))
        val username = FxUser.username
        val s = "账号：" + (if (username.isBlank()) "未登录" else username)
        Text(
            text = s,
            modifier = Modifier.fillMaxWidth(),
            color = FxColors.frost,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(14.dp))
        Text(
            text = "您的授权已到期，训练功能暂时无法使用。\n训练记录已为您完整保留，续费后即可继续。",
            modifier = Modifier.fillMaxWidth(),
            color = FxColors.textDim,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
        )
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = "请联系微信续费",
            modifier = Modifier.fillMaxWidth(),
            color = FxColors.textDim,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // 微信号放在可选择容器里，便于长按复制
        SelectionContainer(content = renewContact)
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "（长按微信号可复制）",
            modifier = Modifier.fillMaxWidth(),
            color = FxColors.textFaint,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    }
}
