package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.MockData
import top.ixredor.feixue.trainer.ui.components.FxCard
import top.ixredor.feixue.trainer.ui.components.FxEmpty
import top.ixredor.feixue.trainer.ui.components.FxSectionTitle
import top.ixredor.feixue.trainer.ui.components.FxTag
import top.ixredor.feixue.trainer.ui.components.FxTopBar
import top.ixredor.feixue.trainer.ui.components.fxPageBg
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

/** PK 规则（子界面 pk_rule）：场次与底分、胜负结算、排行规则。 */
@Composable
fun PkRuleScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().fxPageBg()) {
        FxTopBar("PK 规则", onBack)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                FxCard(padding = 14) {
                    FxSectionTitle("场次与底分")
                    MockData.pkTiers.forEach { (name, _, desc) ->
                        Spacer(Modifier.height(8.dp))
                        Text(name, color = FxColors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(desc, color = FxColors.textDim, fontSize = 12.sp)
                    }
                }
            }
            item {
                FxCard(padding = 14) {
                    FxSectionTitle("对局与结算")
                    listOf(
                        "双方在同一段隐藏标的的历史日 K 上操作，买入、卖出、观望规则与训练相同（T+1、手续费、分仓）。",
                        "局终比较收益率，高者赢得底分，低者输掉底分；收益率相同为平局，不结算。",
                        "雪花币最少扣到 0；排位赛计入 PK 战绩，匹配赛与离线 PK 只结算雪花币。",
                    ).forEach { Spacer(Modifier.height(8.dp)); Text("· $it", color = FxColors.textDim, fontSize = 12.sp) }
                }
            }
            item {
                FxCard(padding = 14) {
                    FxSectionTitle("排行规则")
                    MockData.rankRules.forEach { Spacer(Modifier.height(8.dp)); Text("· $it", color = FxColors.textDim, fontSize = 12.sp) }
                }
            }
        }
    }
}

/** PK 排行榜（子界面 pk_rank）：MockData.pkRanks。 */
@Composable
fun PkRankScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().fxPageBg()) {
        FxTopBar("PK 排行榜", onBack)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(MockData.pkRanks) { e ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(FxLayout.cardCorner)).background(FxColors.card).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${e.rank}", color = if (e.rank <= 3) FxColors.gold else FxColors.textDim, fontSize = 16.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.width(32.dp))
                    Column(Modifier.weight(1f)) {
                        Text(e.name, color = FxColors.text, fontSize = 14.sp)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            FxTag(e.title, FxColors.frostSoft)
                            Spacer(Modifier.width(6.dp))
                            Text("Lv.${e.level}", color = FxColors.textFaint, fontSize = 11.sp)
                        }
                    }
                    Text("胜率 ${e.winRate}", color = FxColors.up, fontSize = 13.sp)
                }
            }
        }
    }
}

/** PK 记录（子界面 pk_history）：AppStore.pkRecords，最新在前。 */
@Composable
fun PkHistoryScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().fxPageBg()) {
        FxTopBar("PK 记录", onBack)
        val list = AppStore.pkRecords
        if (list.isEmpty()) {
            FxEmpty("⚔️", "还没有对战纪录", "去匹配一局，开启你的第一场 PK")
        } else {
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Text("共 ${list.size} 局 · 胜 ${list.count { it.result == "胜" }} 局", color = FxColors.textFaint, fontSize = 12.sp)
                }
                items(list) { PkRecordRow(it) }
            }
        }
    }
}
