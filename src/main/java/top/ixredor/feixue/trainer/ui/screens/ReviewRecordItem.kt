/*
 * Renders the training record at a lazy-list index as a ReplayCard, reading from the shared
 * snapshot list.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import top.ixredor.feixue.trainer.data.TrainRecord

internal class ReviewRecordItem(
    private val records: SnapshotStateList<TrainRecord>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // This throws if the index lies outside the records' current size.
        ReplayCard(
            r = records[index],
        )
    }
}
