/*
 * Shows one daily task as a card row and lets the user claim its coin reward once the task is
 * finished. TaskRow works out two flags. Done comes from the task's own progress and target, and
 * claimed comes from AppStore. Every colour and label, and whether the button responds, is chosen
 * from those two flags. A claim goes through AppStore.claimTaskReward, and onWin gets a
 * confirmation message only when that call returns true.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.ui.theme.FxColors
import kotlin.ranges.coerceAtMost

// One daily task row: badge, title, description, reward, progress and claim button.
@Composable
private fun TaskRow(t: DailyTask, i: Int, onWin: (String) -> Unit) {
    // A task counts as done once progress reaches or passes target, so a progress of 7 against a
    // target of 5 is finished.
    val done = t.progress >= t.target
    // The claimed state is looked up in AppStore by task id, because DailyTask itself carries no
    // claim flag.
    val claimed = AppStore.taskClaimed(t.id)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(FxColors.card)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(58.dp).clip(RoundedCornerShape(10.dp)).background(FxColors.cardHi),
            contentAlignment = Alignment.Center
        ) {
            Text(
                t.badge,
                color = FxColors.frost,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                t.title,
                color = FxColors.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(3.dp))
            Text(t.desc, color = FxColors.textFaint, fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("奖励：", color = FxColors.textGhost, fontSize = 10.sp)
                Text(
                    "${t.coin} 雪花币",
                    color = FxColors.gold,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(8.dp))
                // Progress is capped at target for display, so 7 against a target of 5 shows as
                // 5/5, while done still uses the uncapped value.
                Text(
                    "进度 ${t.progress.coerceAtMost(t.target)}/${t.target}",
                    color = if (done) FxColors.up else FxColors.textGhost,
                    fontSize = 10.sp
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // Claim / claimed button
        val canClaim = done && !claimed
        Box(
            Modifier
                .clip(RoundedCornerShape(50))
                .background(
                    when {
                        // Claimed is checked before done because a claimed task is also done; this
                        // leaves the frost colour for the one state where a claim is possible.
                        claimed -> FxColors.cardHi
                        done -> FxColors.frost
                        else -> FxColors.cardHi
                    }
                )
                .clickable(enabled = canClaim) {
                    // The click only fires while canClaim is true, and the message goes to onWin
                    // only if AppStore accepts the claim, so a refused claim shows nothing.
                    if (AppStore.claimTaskReward(t.id, t.coin)) {
                        onWin("已领取 ${t.coin} 雪花币")
                    }
                }
                .padding(horizontal = 14.dp, vertical = 7.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The label uses the same claimed-then-done order as the background, and the text is
            // white only on the claimable frost button.
            Text(
                when {
                    claimed -> "已领取"
                    done -> "领取"
                    else -> "未完成"
                },
                color = if (done && !claimed) Color.White else FxColors.textFaint,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * DailyTask holds the values one task row reads. Progress and target are compared directly, so
 * with a target of 0 the task counts as done at once.
 */
data class DailyTask(
    val id: String,
    val badge: String,
    val title: String,
    val desc: String,
    val coin: Int,
    val progress: Int,
    val target: Int
)
