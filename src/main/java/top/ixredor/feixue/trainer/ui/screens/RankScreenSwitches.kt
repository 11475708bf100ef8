/*
 * Draws the controls above a rank list: a row of board tabs, a row of period tabs and a one-line
 * note on where the entries come from. RankScreenSwitches gets the board and period indexes as
 * shared state from its caller, writes them when a tab is tapped, and only reads the loading and
 * remote values to build the note. RankScreenRowContent draws one list item by its index.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FxCloud
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.data.RankEntry
import top.ixredor.feixue.trainer.ui.theme.FxColors

/**
 * The board and period tabs are picked by position, so boardState and periodState hold indexes
 * into boards and periods. An index outside its list leaves no tab highlighted. The loading flag
 * and the remote list are read here but only set elsewhere.
 */
internal class RankScreenSwitches(
    private val useCloud: Boolean,
    private val boards: List<String>,
    private val boardState: MutableIntState,
    private val periods: List<String>,
    private val periodState: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val remote: MutableState<List<RankEntry>?>,
) {
    // Called from an item's content; a class cannot take a composable function type as its supertype.
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(12.dp))
                    // board
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each tab gets weight 1f, so the tabs share the row width equally
                        // whatever their label lengths. Three boards each take a third of the row,
                        // less the 8dp gaps.
                        boards.forEachIndexed { i, b ->
                            val sel = boardState.intValue == i
                            // Tapping a tab only writes its index into boardState. The tabs
                            // restyle when that state changes, and so does any other code that
                            // reads it.
                            Box(
                                Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(if (sel) FxColors.frost.copy(alpha = 0.14f) else FxColors.card)
                                    .border(
                                        1.dp,
                                        if (sel) FxColors.frost.copy(alpha = 0.45f) else FxColors.border,
                                        RoundedCornerShape(10.dp),
                                    )
                                    .clickable { boardState.intValue = i }
                                    .padding(vertical = 7.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(b, color = if (sel) FxColors.frost else FxColors.textDim,
                                    fontSize = 11.sp,
                                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // period
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The selected period tab is filled with a brush and a transparent border,
                        // where the selected board tab uses a tinted colour. Unselected tabs in
                        // both rows use the card colour and the border colour.
                        periods.forEachIndexed { i, p ->
                            val sel = periodState.intValue == i
                            Box(
                                Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(10.dp))
                                    .then(if (sel) Modifier.background(FxColors.primaryBrush) else Modifier.background(FxColors.card))
                                    .border(1.dp, if (sel) Color.Transparent else FxColors.border,
                                        RoundedCornerShape(10.dp))
                                    .clickable { periodState.intValue = i }
                                    .padding(vertical = 8.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(p, color = if (sel) FxColors.onFrost else FxColors.textDim,
                                    fontSize = 12.sp,
                                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
                            }
                        }
                    }
                    Spacer(Modifier.height(9.dp))
                    // source status line
                    val statusText = when {
                        // The branches are checked in order, so the first match wins. With
                        // useCloud false, the local note shows even while loading is true. A null
                        // remote list and an empty one both give the fallback note.
                        !useCloud -> "本地榜单 · 该周期暂未接入在线数据"
                        loading.value -> "正在获取在线榜单…"
                        // The last branch is reached only when remote holds at least one entry, so
                        // the !! there finds a non-null list. For example, with period index 3 and
                        // 25 entries, the note ends with FxFormat.today() and then "· 25 人". Any
                        // other period index uses FxCloud.season() instead.
                        remote.value.isNullOrEmpty() -> "本地榜单 · 网络不可用时自动回落"
                        else -> "在线榜单 · 实时 · " +
                            (if (periodState.intValue == 3) FxFormat.today() else FxCloud.season()) +
                            " · ${remote.value!!.size} 人"
                    }
                    // The note always shows, whichever branch was taken. It is set in the faint
                    // colour at 10sp, centred across the row.
                    Text(
                        statusText,
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        color = FxColors.textFaint, fontSize = 10.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
    }
}

/**
 * Renders the rank entry at the given lazy list index as a row.
 */
class RankScreenRowContent(private val items: List<RankEntry>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or the lookup throws.
        RankRow(e = items[index])
    }
}
