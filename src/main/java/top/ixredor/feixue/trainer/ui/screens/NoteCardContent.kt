/*
 * Draws the body of one note card inside a column. It is built as a Compose lambda object so that
 * a card container can take it directly as its content. The header row holds the type tag, the
 * title and two text actions. The two actions route differently: edit hands the note's type to the
 * caller's onOpenNote callback, while delete calls AppStore.removeNote itself with the note's id.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.NoteItem
import top.ixredor.feixue.trainer.ui.components.FxTag
import top.ixredor.feixue.trainer.ui.theme.FxColors

// 笔记卡片内容：类型标签、标题、编辑/删除入口，以及时间信息与正文
internal class NoteCardContent(
    private val note: NoteItem,
    private val onOpenNote: (String) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        val noteType = note.type
        // The color is chosen by an exact string match on the type. For example, "交易计划" gets gold,
        // and any type not listed falls back to frost.
        val tagColor =
            when (noteType) {
                "实盘日记" -> FxColors.aurora
                "交易计划" -> FxColors.gold
                else -> FxColors.frost
            }
        Row(verticalAlignment = Alignment.CenterVertically) {
            FxTag(noteType, tagColor)
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = note.title, color = FxColors.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // This weighted spacer takes all the leftover row width, which pushes edit and delete
            // to the far right.
            Spacer(modifier = Modifier.weight(1f))
            // Edit passes note.type, not note.id, to onOpenNote.
            Text(
                text = "编辑",
                color = FxColors.frost,
                fontSize = 11.sp,
                modifier = Modifier.clickable { onOpenNote(note.type) },
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "删除",
                color = FxColors.up,
                fontSize = 11.sp,
                modifier = Modifier.clickable { AppStore.removeNote(note.id) },
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        // Time, position and emotion are always joined with " · ". The symbol is added only when
        // it is not blank, so a blank symbol gives "time · position · emotion" with no trailing
        // separator.
        Text(
            text = "${FxFormat.shortTime(note.createdAt)} · ${note.position} · ${note.emotion}${
                if (note.symbol.isBlank()) "" else " · ${note.symbol}"
            }",
            color = FxColors.textFaint,
            fontSize = 10.sp,
        )
        // A blank body skips both the text and its 6dp spacer, so the card ends on the metadata
        // line with no extra gap.
        if (note.content.isNotBlank()) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(text = note.content, color = FxColors.textDim, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}
