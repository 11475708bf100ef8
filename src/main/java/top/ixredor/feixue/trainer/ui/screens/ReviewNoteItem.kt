/*
 * Turns an indexed lazy-list item into a note card. It reads the note at that index from the
 * shared snapshot list and wraps NoteCardContent in a 14dp-corner FxCard.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import top.ixredor.feixue.trainer.data.NoteItem
import top.ixredor.feixue.trainer.ui.components.FxCard

internal class ReviewNoteItem(
    private val notes: SnapshotStateList<NoteItem>,
    private val onOpenNote: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must fall inside the list's current size, or this access throws.
        val note =
            notes[index]
        FxCard(cornerDp = 14, content = NoteCardContent(note, onOpenNote))
    }
}
