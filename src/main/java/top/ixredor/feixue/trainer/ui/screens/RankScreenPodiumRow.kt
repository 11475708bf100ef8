/*
 * Lays out a rank list's leading entries as a podium row of equally weighted PodiumCard items,
 * padded 16 dp at the sides and spaced 10 dp apart, with a 12 dp gap below.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.ixredor.feixue.trainer.data.RankEntry

internal class RankScreenPodiumRow(private val list: List<RankEntry>) {
    @Composable public operator fun invoke(itemScope: LazyItemScope) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the first three entries are drawn; with fewer, the cards share the full width,
            // and an empty list leaves only the spacer.
            for (e in list.take(3)) PodiumCard(e, Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
    }
}
