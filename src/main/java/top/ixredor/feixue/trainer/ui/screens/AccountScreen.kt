/*
 * Shows a login and registration screen that keeps its form state in remembered Compose state and
 * sends the credentials through FxUser.authAsync. The shared FxUser object decides whether the
 * form appears at all (loggedIn) and whether the submit button is enabled (busy). Pressing the
 * button either rejects mismatched register passwords locally or starts the request. The request's
 * callback writes the result message and, outside gate mode, calls onBack on success. TabCell
 * draws each half of the login/register switch.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FxUser
import top.ixredor.feixue.trainer.ui.components.FxCard
import top.ixredor.feixue.trainer.ui.components.FxPrimaryButton
import top.ixredor.feixue.trainer.ui.components.FxTopBar
import top.ixredor.feixue.trainer.ui.components.fxPageBg
import top.ixredor.feixue.trainer.ui.theme.FxColors

// =================================================================================
//   登录 / 注册页
// =================================================================================
@Composable
fun LoginScreen(onBack: () -> Unit, gateMode: Boolean = false) {
    // gateMode=true：强制登录（无返回按钮，成功后不调用 onBack）
    val scroll = rememberScrollState()
    // The column scrolls, so the taller register form stays reachable on short screens.
    Column(Modifier.fillMaxSize().fxPageBg().verticalScroll(scroll)) {
        // The second argument is onBack normally and null in gate mode. The title and subtitle
        // also change with the mode.
        FxTopBar(if (gateMode) "欢迎使用飞雪训练" else "登录账号",
            if (gateMode) null else onBack,
            if (gateMode) "登录后继续使用 · 注册需授权码" else "训练数据云端同步")
        Spacer(Modifier.height(8.dp))

        // When already logged in, only a status card is shown and none of the form state below is
        // created.
        if (FxUser.loggedIn) {
            FxCard { Text("已登录 · 跳转中…", color = FxColors.textDim, fontSize = 13.sp) }
        } else {
            // These values are remembered inside the else branch, so they are dropped when the
            // branch leaves composition. If loggedIn turns true and later false again, the form
            // starts empty on tab 0.
            var tab by remember { mutableIntStateOf(0) } // 0=登录 1=注册
            var user by remember { mutableStateOf("") }
            var pass by remember { mutableStateOf("") }
            var pass2 by remember { mutableStateOf("") }
            var license by remember { mutableStateOf("") }
            // An empty msg hides the message row. msgOk only picks its colour: green-style up for
            // success, down for failure.
            var msg by remember { mutableStateOf("") }
            var msgOk by remember { mutableStateOf(true) }

            // Tab 切换
            Row(Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)).background(FxColors.cardHi)
                .padding(4.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Switching tabs clears the message but keeps every typed field, including pass2
                // and license.
                TabCell("登录", tab == 0) { tab = 0; msg = "" }
                TabCell("注册", tab == 1) { tab = 1; msg = "" }
            }

            Spacer(Modifier.height(12.dp))
            FxCard {
                OutlinedTextField(user, { user = it }, label = { Text("用户名") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(), colors = OutlinedTextFieldDefaults.colors())
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(pass, { pass = it }, label = { Text("密码") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(), colors = OutlinedTextFieldDefaults.colors())
                if (tab == 1) {
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(pass2, { pass2 = it }, label = { Text("确认密码") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth(), colors = OutlinedTextFieldDefaults.colors())
                    Spacer(Modifier.height(10.dp))
                    // Each edit is stored upper-cased, so typing "ab12" keeps "AB12" in license
                    // and shows it that way.
                    OutlinedTextField(license, { license = it.uppercase() },
                        label = { Text("授权码") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth(), colors = OutlinedTextFieldDefaults.colors())
                }
                Spacer(Modifier.height(16.dp))
                // On the register tab, a password mismatch is rejected here and no request is
                // sent. The login tab never compares pass2, and the code is passed on both tabs, so
                // text typed on the register tab is still sent when logging in.
                val onLogin: () -> Unit = {
                    if (tab == 1 && pass != pass2) { msgOk = false; msg = "两次输入的密码不一致" }
                    else FxUser.authAsync(user, pass, register = tab == 1, code = license) { ok, m ->
                        msgOk = ok; msg = m
                        // In gate mode a successful result only sets the message, and onBack is
                        // never called. A failure never navigates in either mode.
                        if (ok && !gateMode) onBack()
                    }
                }
                // The label follows the tab. The button is disabled while FxUser.busy is true, so
                // taps cannot start another request until it is false again.
                FxPrimaryButton(if (tab == 0) "登录" else "注册并激活", onClick = onLogin,
                    enabled = !FxUser.busy)
                // isNotBlank also hides a message that is only whitespace.
                if (msg.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(msg, color = if (msgOk) FxColors.up else FxColors.down, fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
                // The footer hint is chosen by mode. It does not depend on the selected tab.
                Text(if (gateMode) "本应用需登录后使用；注册须填写授权码，有效期自激活起算。"
                     else "登录后训练记录自动云端备份。注册须填写购买所得的授权码。",
                    color = FxColors.textDim, fontSize = 11.sp, lineHeight = 16.sp)
            }
        }
    }
}

@Composable
private fun RowScope.TabCell(s: String, active: Boolean, onClick: () -> Unit) {
    // weight(1f) gives both cells equal width in the row. clip comes before background so the
    // highlight has rounded corners. clickable comes before padding so the padded area is also
    // tappable.
    Box(Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
        .background(if (active) FxColors.card else Color.Transparent)
        .clickable(onClick = onClick)
        .padding(vertical = 10.dp)) {
        // The active cell uses bold, brighter text, and the inactive one uses dim normal text.
        Text(s, Modifier.align(Alignment.Center), color = if (active) FxColors.text else FxColors.textDim,
            fontSize = 14.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
    }
}
