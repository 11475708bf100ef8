package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.TrainRecord
import top.ixredor.feixue.trainer.ui.theme.FxColors

// One trade record: mode tag, name, code, time stamp, star toggle and a row of statistics.
@Composable
private fun RecordRow(record: TrainRecord) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
        // 头部：题型 + 名称 + 代码 + 时间 + 收藏星
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(FxColors.frost)
                    .padding(horizontal = 5.dp, vertical = 1.5.dp),
                contentAlignment = Alignment.TopStart,
            ) { Text(record.modeName, color = FxColors.onFrost, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
            Spacer(Modifier.width(7.dp))
            // Weight 1 gives the name block only the width left after the tag, time and star, so
            // those three are never pushed off the row.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // The name is capped at 118dp and ellipsized, so a long name still leaves room for
                // the code beside it.
                Text(record.name, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                    color = FxColors.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 118.dp))
                val code = FxFormat.plainCode(record.code)
                // An empty plain code drops both the text and its spacer, leaving no stray gap.
                if (code.isNotEmpty()) {
                    Spacer(Modifier.width(5.dp))
                    Text(code, fontSize = 10.sp, color = FxColors.textFaint, maxLines = 1)
                }
            }
            Spacer(Modifier.width(8.dp))
            // The time stamp is derived from the record id.
            Text(FxFormat.stamp(record.id), fontSize = 9.sp, color = FxColors.textDim, maxLines = 1)
            Spacer(Modifier.width(8.dp))
            Text("★",
                fontSize = 13.sp,
                color = if (record.star) FxColors.gold else FxColors.textFaint.copy(alpha = .5f),
                modifier = Modifier.clickable { AppStore.toggleStar(record.id) },
            )
        }

        Spacer(Modifier.height(8.dp))

        // 统计芯片行
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            RStat(this@Row, FxFormat.pctPlain(record.holdRate),
                "持仓率", null)
            RStat(this@Row, FxFormat.pctPlain(record.heavyRate),
                "重仓率", null)
            RStat(this@Row, FxFormat.pctPlain(record.openWinRate),
                "开仓胜率", null)
            // The three rates use pctPlain and pass null; the range change and P&L use pct and
            // also pass the raw value.
            RStat(this@Row, FxFormat.pct(record.rangePct),
                "区间涨跌幅", record.rangePct)
            RStat(this@Row, FxFormat.pct(record.returnPct),
                "盈亏", record.returnPct)
        }
    }
}
