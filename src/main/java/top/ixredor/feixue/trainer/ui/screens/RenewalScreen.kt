/*
 * Renders a full-screen, scrollable page that lets the user re-check their license or log out. Two
 * remembered states drive it: refreshing disables the primary button while
 * FxUser.refreshLicenseAsync runs, and message holds the text the callback returns, shown only
 * when non-blank. The card body comes from RenewalScreenSlots.expiredCard and is invoked inside
 * FxCard.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FxUser
import top.ixredor.feixue.trainer.ui.components.FxCard
import top.ixredor.feixue.trainer.ui.components.FxGhostButton
import top.ixredor.feixue.trainer.ui.components.FxPrimaryButton
import top.ixredor.feixue.trainer.ui.components.fxPageBg
import top.ixredor.feixue.trainer.ui.theme.FxColors

/** 续费页：说明卡片 + 刷新授权状态按钮 + 退出登录。 */
@Composable
fun RenewalScreen() {
    // Cleared at the start of each refresh, so an earlier result is hidden while the busy label
    // shows.
    var message by remember { mutableStateOf("") }
    var refreshing by remember { mutableStateOf(false) }
    // 卡片正文：到期说明与续费联系方式
    val renewalCardContent = RenewalScreenSlots.expiredCard
    Column(
        Modifier.fillMaxSize().fxPageBg().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(56.dp))
        // 雪花图标
        Text("❄", color = FxColors.frost, fontSize = 64.sp)
        Spacer(Modifier.height(12.dp))
        Text("飞雪训练", color = FxColors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(36.dp))
        FxCard { renewalCardContent() }
        Spacer(Modifier.height(24.dp))

        // enabled is tied to refreshing, so this button cannot start another refresh until the
        // callback resets the flag.
        FxPrimaryButton(
            text = if (refreshing) "正在刷新…" else "我已续费，刷新状态",
            enabled = !refreshing,
            onClick = {
                refreshing = true; message = ""
                FxUser.refreshLicenseAsync { _, msg -> refreshing = false; message = msg }
            },
        )
        if (message.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(message, color = FxColors.textDim, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(16.dp))
        // Calls FxUser.logout directly, even while a refresh is pending. This screen changes none
        // of its own state here.
        FxGhostButton("退出登录", onClick = { FxUser.logout() })
        Spacer(Modifier.height(40.dp))
    }
}
