/*
 * Runs the app's opening screen as a composable that counts down, then hands control back through
 * a callback, and meanwhile asks an update checker for a newer release. One effect starts the
 * check in a child coroutine and ticks the countdown. When the check yields a result, the
 * countdown pauses and a dialog appears. The dialog starts a download through callbacks that feed
 * progress and a final outcome back into the screen's state. The timer and the skip control both
 * exit through one guarded function so the callback fires once.
 */
package top.ixredor.feixue.trainer.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.ixredor.feixue.trainer.BuildConfig
import top.ixredor.feixue.trainer.core.FxUpdate
import top.ixredor.feixue.trainer.core.UpdateInfo
import top.ixredor.feixue.trainer.ui.components.fxPageBg
import top.ixredor.feixue.trainer.ui.theme.FxColors

/**
 * 启动闪屏：显示品牌视觉、启动应用内更新检查。
 * 默认停留 [SPLASH_SEC] 秒后自动进入（期间看到更新弹窗时暂停倒计时），
 * 右上「跳过」可立即进入。检查完成且查到新版本时弹更新弹窗，确认后后台下载并提示安装。
 */
private const val SPLASH_SEC = 5

@Composable
fun SplashScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // Seconds left, shown on the skip label. It drops by one per full second only while no update
    // is pending, so with 5 seconds and no update the screen exits after five one-second ticks.
    var countdown by remember { mutableIntStateOf(SPLASH_SEC) }
    // Result of the update check. A non-null value both pauses the countdown and shows the dialog;
    // setting it back to null resumes the countdown.
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    // True from the tap on the update button until the completion callback runs. It blocks
    // repeated starts and keeps outside taps or back from dismissing the dialog.
    var downloading by remember { mutableStateOf(false) }
    // Last percent reported by the download. Values of 100 or more switch the label to the
    // verifying text and fill the bar.
    var progress by remember { mutableStateOf(0) }
    var done by remember { mutableStateOf(false) }

    // Shared exit for the skip tap and the end of the countdown. The done flag makes any second
    // call a no-op: for example, tapping skip at 3 and the loop later reaching 0 calls onDone only
    // once.
    fun finish() {
        if (!done) {
            done = true
            onDone()
        }
    }

    // Keyed on Unit so it starts once when the screen enters composition and is not restarted by
    // the state changes it makes.
    LaunchedEffect(Unit) {
        // Runs the check in a child coroutine so the countdown loop below starts at once instead
        // of waiting for the check to return.
        launch {
            update = FxUpdate.check()
        }
        while (countdown > 0) {
            // While the dialog is up, polls every 200 ms without touching countdown. The timer
            // freezes at its current value and resumes within about 200 ms of the dialog closing.
            if (update != null) {
                delay(200)
            } else {
                delay(1000)
                countdown -= 1
            }
        }
        // Reached after countdown has counted down to 0, unless the skip tap already ran finish.
        finish()
    }

    Box(Modifier.fillMaxSize().fxPageBg(), contentAlignment = Alignment.TopStart) {
        Text(
            text = "跳过  $countdown",
            color = FxColors.textDim,
            fontSize = 13.sp,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 40.dp, end = 20.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(FxColors.cardHi)
                .clickable { finish() }
                .padding(horizontal = 14.dp, vertical = 8.dp),
        )
        Column(
            modifier = Modifier.fillMaxWidth().align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = "❄", color = FxColors.frost, fontSize = 76.sp)
            Spacer(Modifier.height(16.dp))
            Text(text = "飞雪训练", color = FxColors.text, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text(text = "雪落无声 · 静待花开", color = FxColors.textDim, fontSize = 14.sp)
            Spacer(Modifier.height(40.dp))
            Text(
                text = "模拟训练 · 复盘提升 · 数据洞察",
                color = FxColors.frost,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
        Text(
            text = "v${BuildConfig.VERSION_NAME}",
            color = FxColors.textFaint,
            fontSize = 11.sp,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 28.dp),
        )

        // The dialog exists only while update is non-null, so clearing update from any path
        // removes it.
        update?.let { u ->
            AlertDialog(
                onDismissRequest = { if (!downloading) update = null },
                confirmButton = {
                    TextButton(onClick = {
                        if (downloading) return@TextButton
                        downloading = true
                        progress = 0
                        FxUpdate.downloadAndInstall(
                            context,
                            u,
                            { ok, msg ->
                                downloading = false
                                // Shows the message passed back by the download for both success
                                // and failure.
                                Toast.makeText(context.applicationContext, msg, Toast.LENGTH_SHORT).show()
                                // On failure the dialog stays open so the update can be retried.
                                // On success it closes and the countdown continues.
                                if (ok) update = null
                            },
                            { p -> progress = p },
                        )
                    }) {
                        // The button label mirrors the running percent during a download, so a
                        // second tap shows the download is already in progress.
                        Text(text = if (downloading) "更新中 $progress%" else "立即更新", color = FxColors.frost)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { update = null }, content = SplashScreenSlots.laterLabel)
                },
                title = { Text("发现新版本 ${u.ver}", color = FxColors.text) },
                text = {
                    Column {
                        // A blank note adds nothing. Otherwise the note is followed by an empty
                        // line before the fixed text.
                        val note = if (u.note.isBlank()) "" else "${u.note}\n\n"
                        Text(note + "新版本已就绪，建议立即更新以获得最新功能。",
                            color = FxColors.textDim, fontSize = 13.sp, lineHeight = 19.sp)
                        if (downloading) {
                            Spacer(Modifier.height(14.dp))
                            Text(
                                text = if (progress < 100) "下载中 $progress%" else "校验中…",
                                color = FxColors.frost,
                                fontSize = 12.sp,
                            )
                            Spacer(Modifier.height(6.dp))
                            // The bar maps percent to a fraction: a progress of 45 gives 0.45, and
                            // at 100 or above the bar is pinned at 1 to match the verifying label.
                            LinearProgressIndicator(
                                progress = { if (progress < 100) progress / 100f else 1f },
                                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                                color = FxColors.frost,
                                trackColor = FxColors.border,
                            )
                        }
                    }
                },
                containerColor = FxColors.sheetBg,
            )
        }
    }
}
