/*
 * Shows the notes section heading as a lazy-list item: a 4dp top gap, then a title with the note
 * count.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.ixredor.feixue.trainer.data.NoteItem
import top.ixredor.feixue.trainer.ui.components.FxSectionTitle

internal class ReviewNotesHeader(private val notes: SnapshotStateList<NoteItem>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Spacer(modifier = Modifier.height(4.dp))
        // Reading notes.size from the snapshot list makes this title recompose when notes are
        // added or removed, such as after a delete on a card.
        FxSectionTitle("我的记录（${notes.size}）")
    }
}
