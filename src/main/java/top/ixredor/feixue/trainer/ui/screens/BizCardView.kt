/*
 * Draws one BizCard inside an FxCard. Each part appears only when the card's data fills it, always
 * in this order: a title row with an optional action link, the rows, a three-column grid, a note,
 * a text field and a submit button. The view keeps no state of its own. Taps on the action, rows,
 * grid cells and button, and every edit of the field, go straight to the card's callbacks. The
 * field shows card.input, so typed text appears only once the owner puts it back into the BizCard
 * passed here.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.ui.components.FxCard
import top.ixredor.feixue.trainer.ui.components.FxCircleIcon
import top.ixredor.feixue.trainer.ui.components.FxPrimaryButton
import top.ixredor.feixue.trainer.ui.components.FxSectionTitle
import top.ixredor.feixue.trainer.ui.components.FxTag
import top.ixredor.feixue.trainer.ui.theme.FxColors

/**
 * 业务通用卡片：按 [BizCard] 里给出的部分依次显示 标题/动作、行、网格、附注、输入框与提交按钮；
 * 留空的部分不显示。
 */
@Composable
fun BizCardView(card: BizCard) {
    FxCard(padding = 14) {
        // The header row appears if either title or action is set. With only an action, the empty
        // weighted title still pushes the link to the right.
        if (card.title.isNotEmpty() || card.action.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                FxSectionTitle(card.title, Modifier.weight(1f))
                // The link gets the same 8.dp bottom padding that FxSectionTitle adds, so the two
                // line up in the header row.
                if (card.action.isNotEmpty()) {
                    Text(
                        card.action,
                        modifier = Modifier.padding(bottom = 8.dp).clickable { card.onAction() },
                        color = FxColors.frost,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        card.rows.forEach { BizRowView(it) }
        // The grid is laid out three to a row; the index passed to onGrid is the cell's place in
        // the whole list.
        card.grid.chunked(3).forEachIndexed { r, line ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Worked example: seven grid entries make the rows [0,1,2], [3,4,5] and [6].
                // Tapping the only cell on the third row passes r*3+c = 2*3+0 = 6. Each entry is
                // split into its main text and its sub text.
                line.forEachIndexed { c, (main, sub) ->
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(FxColors.cardHi)
                            .clickable { card.onGrid(r * 3 + c) }
                            .padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(main, color = FxColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(2.dp))
                        Text(sub, color = FxColors.textFaint, fontSize = 11.sp, textAlign = TextAlign.Center)
                    }
                }
                // Spacers of weight 1 fill the empty slots in a short last row, so a lone cell
                // keeps a third of the width instead of stretching.
                repeat(3 - line.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        if (card.note.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(card.note, color = FxColors.textFaint, fontSize = 11.sp, lineHeight = 16.sp)
        }
        // The field shows when a label or a hint is set. singleLine also sets minLines: 1 for a
        // single line, 3 otherwise.
        if (card.inputLabel.isNotEmpty() || card.inputHint.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            // Text past inputMax is dropped, so the field never holds more than inputMax chars.
            OutlinedTextField(
                value = card.input,
                onValueChange = { card.onInput(it.take(card.inputMax)) },
                modifier = Modifier.fillMaxWidth(),
                label = if (card.inputLabel.isNotEmpty()) ({ Text(card.inputLabel) }) else null,
                placeholder = if (card.inputHint.isNotEmpty()) ({ Text(card.inputHint, color = FxColors.textFaint) }) else null,
                singleLine = card.singleLine,
                minLines = if (card.singleLine) 1 else 3,
            )
        }
        // The button uses FxPrimaryButton's default enabled = true, so it always takes taps and
        // calls onSubmit.
        if (card.submitLabel.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            FxPrimaryButton(card.submitLabel, onClick = card.onSubmit)
        }
    }
}

/** 业务行：圆形 emoji 图标 + 标题/副标题 + 标签 + 右侧数值；有 onClick 时整行可点并带 ›。 */
@Composable
private fun BizRowView(row: BizRow) {
    // Without onClick the row gets no clickable modifier, so it shows no ripple and no › marker.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (row.onClick != null) Modifier.clickable { row.onClick.invoke() } else Modifier)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each optional part is skipped when its string is empty, so a row can be as small as a
        // lone title.
        if (row.emoji.isNotEmpty()) {
            FxCircleIcon(row.emoji, row.emojiColor, 32)
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(row.title, color = FxColors.text, fontSize = 14.sp)
            if (row.sub.isNotEmpty()) Text(row.sub, color = FxColors.textFaint, fontSize = 11.sp)
        }
        if (row.tag.isNotEmpty()) {
            FxTag(row.tag, FxColors.frost)
            Spacer(Modifier.width(6.dp))
        }
        // A null valueColor falls back to textDim. The tag before it is always drawn in frost.
        if (row.value.isNotEmpty()) Text(row.value, color = row.valueColor ?: FxColors.textDim, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        if (row.onClick != null) Text(" ›", color = FxColors.textFaint, fontSize = 15.sp)
    }
}
