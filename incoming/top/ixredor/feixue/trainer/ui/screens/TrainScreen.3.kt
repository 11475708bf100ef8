package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.data.TrainRecord
import top.ixredor.feixue.trainer.ui.components.FrostedHeaderTab
import top.ixredor.feixue.trainer.ui.theme.FxColors

@Composable
fun HeaderTab(label: String, selected: Boolean, onClick: () -> Unit) {
    FrostedHeaderTab(label, selected, Modifier, true, onClick)
}

@Composable
fun HStat(value: String, label: String, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    // Only a non-null onClick makes the column clickable; otherwise no click handling is added.
    Column(
        modifier = modifier.then(
            if (onClick != null) Modifier.clickable { onClick() } else Modifier
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Alpha 0xF5 is 245/255, about 96% white; the label below uses 0xB3, about 70%.
        Text(value, color = Color(0xF5FFFFFF), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // Clickable stats get an info marker after the label
        Text(
            if (onClick != null) "$label ⓘ" else label,
            color = Color(0xB3FFFFFF), fontSize = 10.sp,
        )
    }
}

@Composable
fun RecordGroup(records: List<TrainRecord>) {
    val shape = RoundedCornerShape(18.dp)
    // Only the light theme gets the 1dp shadow. It comes before the clip and uses clip = false so
    // it stays visible outside the rounded shape. The border is drawn after the clip, on top of
    // the card background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (FxColors.light) Modifier.shadow(1.dp, shape, clip = false) else Modifier)
            .clip(shape)
            .background(FxColors.card)
            .border(1.dp, FxColors.border, shape),
    ) {
        records.forEachIndexed { i, r ->
            if (i > 0) {
                // Dividers go only between rows, never above the first. One record shows none, and
                // an empty list leaves an empty card. The start padding indents each divider by
                // 12dp.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 12.dp),
                    thickness = DividerThickness,
                    color = FxColors.hairline,
                )
            }
            RecordRow(r)
        }
    }
}

private val DividerThickness = 0.7.dp
