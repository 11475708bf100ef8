/*
 * Renders the review page's row of three entry cards. Weight 1f on each card splits the row width
 * equally after the 10.dp gaps. Each card's trailing lambda calls onOpenNote with the same string
 * passed as that card's first argument.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import top.ixredor.feixue.trainer.ui.theme.FxColors

/** 复盘页 LazyColumn 的复盘入口卡片区 item：三张入口卡片横向排布。 */
internal class ReviewEntryItem(private val onOpenNote: (String) -> Unit) {
  @Composable
  fun LazyItemScope.Content() {
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Modifier.weight is a RowScope function, so these cards must stay direct children of this
      // Row. Changing a card's first string without changing its onOpenNote string makes the two
      // differ.
      EntryCard("复盘笔记", "记录当下判断", FxColors.frost, Modifier.weight(1f)) {
        onOpenNote("复盘笔记")
      }
      EntryCard("交易计划", "先写再做", FxColors.gold, Modifier.weight(1f)) {
        onOpenNote("交易计划")
      }
      EntryCard("实盘日记", "每日复盘", FxColors.aurora, Modifier.weight(1f)) {
        onOpenNote("实盘日记")
      }
    }
  }
}
