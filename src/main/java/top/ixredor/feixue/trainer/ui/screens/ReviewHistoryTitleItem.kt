/*
 * Renders the recent-review section heading with the current record count. Reading records.size
 * during composition makes this item recompose whenever records are added or removed.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

import top.ixredor.feixue.trainer.data.TrainRecord
import top.ixredor.feixue.trainer.ui.components.FxSectionTitle

/**
 * 复盘页 LazyColumn 的「最近训练复盘（N）」分节标题 item：
 * 只依赖 records 当前条数，records 变化时 Compose 自动重组这条 item。
 */
internal class ReviewHistoryTitleItem(private val records: SnapshotStateList<TrainRecord>) {
  @Composable
  fun LazyItemScope.Content() {
    // With 12 records, this shows 最近训练复盘（12）.
    FxSectionTitle("最近训练复盘（${records.size}）")
  }
}
