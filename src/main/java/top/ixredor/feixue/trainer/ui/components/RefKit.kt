/*
 * Compose pieces for the level screens: a full-size layer that can add a glow tinted with a rank's
 * main colour, a sheet with rounded top corners, a section header with an accent bar, and an
 * illustrated empty state with one action. The glow alpha is animated with animateFloatAsState.
 * Switching tabs therefore fades the glow between 0.42 and 0.21 instead of jumping. Colours and
 * sizes come from FxColors and FxLayout.
 */
package top.ixredor.feixue.trainer.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.data.RankLevel
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

/**
 * 段位背景层：铺满父布局，[glow] 为真时在顶部叠一道段位主色的渐隐光晕，内容放在其上的 Box 里。
 * 「模拟」tab（[tab] == 0）光晕最亮，其他 tab 减半。
 */
@Composable
fun RefLevelBackground(grade: Int, tab: Int, glow: Boolean, content: @Composable BoxScope.() -> Unit) {
    // The frosted backdrop itself is drawn once by AppRoot behind every tab, so this layer adds
    // only the glow. grade is a 0..6 level index, the same one gradeBgRes takes.
    val strength by animateFloatAsState(if (tab == 0) 0.42f else 0.21f, label = "levelGlow")
    // content is drawn after the glow inside the same Box. It sits on top, and the glow shows only
    // where content is transparent.
    Box(Modifier.fillMaxSize()) {
        if (glow) {
            // grade indexes RankLevel.entries directly, so it must lie within the entry count or
            // the lookup throws IndexOutOfBoundsException. The gradient fades from main at the
            // animated alpha to transparent over glowHeight.
            val main = RankLevel.entries[grade].main
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(FxLayout.glowHeight)
                    .background(Brush.verticalGradient(listOf(main.copy(alpha = strength), Color.Transparent))),
            )
        }
        content()
    }
}

/**
 * 内容底板：上方两角圆角的面板底（[FxColors.sheetBg]），叠在段位大图之下承载说明文字。
 */
@Composable
fun ContentSheet(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // The caller's modifier comes first, so any size or offset it sets applies outside the clip
    // and background. Only the two top corners are rounded.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = FxLayout.sheetCorner, topEnd = FxLayout.sheetCorner))
            .background(FxColors.sheetBg),
        content = content,
    )
}

/**
 * 分节标题：左侧电蓝竖条 + 粗体标题。
 */
@Composable
fun RefSectionHeader(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 3 by 14.dp bar with 2.dp rounding forms the accent mark. The row's vertical centring
        // lines it up with the title.
        Box(
            Modifier
                .width(3.dp)
                .height(14.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(FxColors.frost),
        )
        Spacer(Modifier.width(8.dp))
        Text(text, color = FxColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * 插图空状态：插图 + 标题 + 说明 + 一个行动按钮（[button] 为按钮文字，点按走 [onClick]）。
 */
@Composable
fun RefEmpty(image: Int, title: String, sub: String, button: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // image is a drawable resource id loaded with painterResource. contentDescription is null,
        // so accessibility services skip the illustration.
        Image(painterResource(image), contentDescription = null, modifier = Modifier.size(120.dp))
        Spacer(Modifier.height(14.dp))
        Text(title, color = FxColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(sub, color = FxColors.textFaint, fontSize = 12.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(18.dp))
        // The action is a clickable Text, not a button. It uses the same primaryBrush as
        // FxPrimaryButton's default fill, but it sizes to its label instead of filling the width.
        Text(
            button,
            modifier = Modifier
                .clip(CircleShape)
                .background(FxColors.primaryBrush)
                .clickable { onClick() }
                .padding(horizontal = 28.dp, vertical = 10.dp),
            color = FxColors.onFrost,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
