package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

// Stat cell: value coloured by the sign of pct, caption below.
@Composable
private fun RowScope.RStat(value: String, label: String, pct: Double?) {
    // Null means no percentage, so the value keeps the normal text colour; exactly zero is dimmed,
    // which sets a flat result apart from a missing one.
    val c =
        when {
            pct == null -> FxColors.text
            pct > 0 -> FxColors.up
            pct < 0 -> FxColors.down
            else -> FxColors.textDim
        }
    // Equal weight gives every stat cell in the row the same width, whatever its text length.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // One line only, so a long value cannot make its cell taller than its neighbours.
        Text(value, color = c, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(3.dp))
        Text(label, color = FxColors.textDim, fontSize = 9.sp, maxLines = 1)
    }
}

// ── 空记录占位 ──

@Composable
private fun EmptyRecordCard() {
    // Clip comes before background, so the card colour is drawn inside the rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(FxLayout.cardCornerLg))
            .background(FxColors.card)
            .padding(vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("\uD83C\uDF31", fontSize = 30.sp)
        Spacer(Modifier.height(10.dp))
        Text("\u8FD8\u6CA1\u6709\u8BAD\u7EC3\u8BB0\u5F55", color = FxColors.textDim, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text("\u9009\u62E9\u4E00\u4E2A\u8BAD\u7EC3\u6A21\u5F0F\uFF0C\u5F00\u59CB\u4F60\u7684\u7B2C\u4E00\u5C40\u5427", color = FxColors.textFaint, fontSize = 12.sp)
    }
}
