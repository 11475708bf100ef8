/*
 * Draws one watchlist entry as a tappable row in a lazy list, showing its name and uppercased
 * code, a direction badge, the last close and the percentage change, with an inset divider
 * underneath. Each call looks up its row by index in a shared list state. A tap writes that row
 * into the detail state and sets the selection state to -1, so any screen observing those states
 * reacts. The colours of the badge and the change text follow the sign of the change.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.ui.theme.FxColors

/**
 * Holds the three states by reference, so each composition reads the current list rather than a
 * snapshot.
 */
internal class WatchlistRowItem(
    private val rowsState: MutableState<List<WatchRow>>,
    private val detailState: MutableState<WatchRow?>,
    private val selState: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val row = rowsState.value[index]
        // A change of exactly zero counts as up, so a row with chg 0.0 gets the first label and
        // the up colour.
        val up = row.chg >= 0
        Row(
            modifier = Modifier.fillMaxWidth().clickable {
                detailState.value = row
                // The selection state is reset to -1 in the same tap that opens the detail row.
                selState.intValue = -1
            }.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weights of 1.2, 0.7, 1.0 and 1.1 share the width in proportion, so this column gets
            // 1.2/4.0, or 30%, of the space left after padding.
            Column(modifier = Modifier.weight(1.2f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(row.name, color = FxColors.text, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                Spacer(Modifier.height(2.dp))
                Text(row.code.uppercase(), color = FxColors.textGhost, fontSize = 10.sp)
            }
            Box(modifier = Modifier.weight(0.7f), contentAlignment = Alignment.TopStart) {
                Text(
                    if (up) "看好" else "看空",
                    modifier = Modifier.clip(RoundedCornerShape(4.dp))
                        .background((if (up) FxColors.up else FxColors.down).copy(alpha = .1f))
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                    color = if (up) FxColors.up else FxColors.down,
                    fontSize = 10.sp,
                )
            }
            Text(
                FxFormat.dec(row.last.close, 2),
                modifier = Modifier.weight(1.0f),
                color = FxColors.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
            )
            Text(
                FxFormat.pct(row.chg),
                modifier = Modifier.weight(1.1f),
                color = if (up) FxColors.up else FxColors.down,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
            )
        }
        // The divider sits outside the Row, so it is not clickable, and its 14dp start inset
        // matches the row's horizontal padding.
        HorizontalDivider(modifier = Modifier.padding(start = 14.dp), thickness = .7.dp, color = FxColors.hairline)
    }
}
