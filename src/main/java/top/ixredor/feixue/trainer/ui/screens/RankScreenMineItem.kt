/*
 * Draws the user's own card in the rank list: a "我" label, the nickname, a status line, a coloured
 * figure on the right, and a 12 dp gap below. The board and period indexes choose the mode. Board
 * 0 with period 3 reads the daily cloud rank, and board 0 with period 0 reads the season rank for
 * the status line. Any other pair falls back to local figures from UserState. The state holders
 * are read during composition, so changing them recomposes the card.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import top.ixredor.feixue.trainer.core.CloudMyRank
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.data.UserState
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

internal class RankScreenMineItem(
    private val mine: UserState,
    private val board: MutableIntState,
    private val period: MutableIntState,
    private val myDaily: MutableState<CloudMyRank?>,
    private val mySeason: MutableState<CloudMyRank?>,
) {
    @Composable public operator fun invoke(itemScope: LazyItemScope) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(FxLayout.cardCorner))
                .background(FxColors.card)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("我", color = FxColors.frost, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(mine.nickname, color = FxColors.text, fontSize = 13.sp)
                Spacer(Modifier.height(3.dp))
                // A null result and a rank of 0 both give the not-yet-ranked text; otherwise, for
                // example, rank 5 of 120 prints "第 5 名 · 共 120 人".
                val vs = if (board.intValue == 0 && period.intValue == 3) {
                    myDaily.value.let { r -> if (r == null || r.rank == 0) "今日暂未上榜" else "日榜第 ${r.rank} 名 · 共 ${r.total} 人" }
                } else if (board.intValue == 0 && period.intValue == 0) {
                    mySeason.value.let { r -> if (r == null || r.rank == 0) "本季暂未上榜" else "总榜第 ${r.rank} 名 · 共 ${r.total} 人" }
                } else {
                    "本季训练 ${mine.sessions} 场"
                }
                Text(vs, color = FxColors.textFaint, fontSize = 10.sp)
            }
            // Only the daily view shows a signed change: -12.5 becomes "-" plus
            // FxFormat.num(12.5). A missing daily result counts as 0.0 and gets a "+". Other views
            // show the snow coin balance instead.
            val show = if (board.intValue == 0 && period.intValue == 3) {
                val v = myDaily.value?.value ?: 0.0
                (if (v >= 0) "+" else "-") + FxFormat.num(abs(v))
            } else {
                FxFormat.num(mine.snowCoin)
            }
            // Colour follows the same split. Daily values at or above zero use the up colour;
            // otherwise a balance of 10,000 or more is up, so 9,999 uses the down colour.
            val up = if (board.intValue == 0 && period.intValue == 3) (myDaily.value?.value ?: 0.0) >= 0 else mine.snowCoin >= 10_000
            Text(show, color = if (up) FxColors.up else FxColors.down, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
    }
}
