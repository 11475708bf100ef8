package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import top.ixredor.feixue.trainer.ui.components.FxTopBar
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

/** 模式介绍弹窗：功能/玩法/数据来源说明 + 继续训练。 */
@Composable
private fun ModeIntroDialog(
    intro: ModeIntro,
    onDismiss: () -> Unit,
    onContinue: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        // Clip comes before background so the sheet colour follows the 18dp rounded corners.
        Column(
            Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .clip(RoundedCornerShape(18.dp))
                .background(FxColors.sheetBg),
        ) {
            // The back action reuses onDismiss, so it closes the dialog the same way as an outside
            // tap or system back.
            FxTopBar(title = "功能介绍", onBack = onDismiss)
            // Only the body scrolls. The button Box sits outside this Column, so it stays visible
            // however long desc or the tag list gets.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp).padding(bottom = 8.dp),
            ) {
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(intro.accent.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(intro.emoji, fontSize = 32.sp)
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    intro.name, color = FxColors.text, fontSize = 21.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Text(intro.sub, color = intro.accent, fontSize = 13.sp)

                Spacer(Modifier.height(18.dp))
                Text("玩法说明", color = FxColors.textDim, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                Text(intro.desc, color = FxColors.text, fontSize = 14.sp, lineHeight = 22.sp)
                Spacer(Modifier.height(16.dp))

                // With an empty tag list, the row and its 12dp spacer are both skipped, so no
                // blank gap is left.
                if (intro.tags.isNotEmpty()) {
                    // 仅横向滚动，标签单行显示。
                    Row(
                        Modifier.fillMaxWidth().horizontalScrollRow(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        intro.tags.forEach { t ->
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(FxLayout.cardCorner))
                                    .background(FxColors.cardHi)
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // Each tag is clamped to one line, so a long tag widens its chip
                                // instead of wrapping.
                                Text(
                                    t,
                                    color = FxColors.textDim,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }

                // The notice appears only for disabled modes, matching the greyed-out button
                // below.
                if (!intro.enabled) {
                    Text("提示：该玩法暂未开放，请关注后续版本。", color = FxColors.up, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                }

                Text(
                    "数据来源：公开行情接口，仅供 K 线决策训练，不构成任何投资建议；行情可能延迟或缺失，历史走势不代表未来。",
                    color = FxColors.textFaint,
                    fontSize = 10.sp,
                    lineHeight = 16.sp,
                )
            }

            // Outer padding before the clip leaves a margin around the button, and the inner
            // padding after clickable enlarges the tap area. Clipping before clickable keeps the
            // ripple inside the rounded shape. When intro.enabled is false, the click is disabled,
            // so onContinue never fires.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 14.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (intro.enabled) FxColors.frost else FxColors.cardHi)
                    .clickable(enabled = intro.enabled, onClick = onContinue)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (intro.enabled) "继续训练" else "暂未开放",
                    color = if (intro.enabled) FxColors.onFrost else FxColors.textDim,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
