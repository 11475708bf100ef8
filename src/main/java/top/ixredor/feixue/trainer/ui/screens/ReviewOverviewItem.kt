/*
 * Renders the review overview card. With no records it shows a placeholder line; otherwise it
 * shows four averages, recomputed from records on every recomposition. The drawdown and
 * profit-factor cells show "--" when their average is NaN and choose a warning color by threshold.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.data.TrainRecord
import top.ixredor.feixue.trainer.ui.components.FxCard
import top.ixredor.feixue.trainer.ui.components.FxSectionTitle
import top.ixredor.feixue.trainer.ui.theme.FxColors

/**
 * 复盘页 LazyColumn 的「训练复盘概览」item：records 为空时显示占位提示，
 * 否则用 [Kpi] 输出 4 个平均值指标（持仓率、重仓率、最大回撤、盈亏比）；
 * 盈亏比只统计 (0, 90) 区间内的记录。
 */
internal class ReviewOverviewItem(private val records: SnapshotStateList<TrainRecord>) {
  @Composable
  fun LazyItemScope.Content() {
    FxCard {
      FxSectionTitle("训练复盘概览")
      if (records.isEmpty()) Text("完成一局训练后，这里会给出自动诊断。", color = FxColors.textFaint, fontSize = 11.sp)
      else {
        val avgHold = records.map { it.holdRate }.average()
        val avgHeavy = records.map { it.heavyRate }.average()
        val avgDrawdown = records.map { it.maxDrawdown }.average()
        // The filter can remove every record, for example when every profit factor is 0 or 99.
        // average() of an empty list is NaN.
        val avgProfitFactor =
          records.filter { it.profitFactor > 0 && it.profitFactor < 90 }.map { it.profitFactor }.average()
        Row(
          Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceEvenly,
          verticalAlignment = Alignment.Top,
        ) {
          Kpi(FxFormat.pctPlain(avgHold, 0), "平均持仓率")
          Kpi(FxFormat.pctPlain(avgHeavy, 0), "平均重仓率")
          // Drawdown above 0.2 takes FxColors.up. For example, records at 0.1 and 0.4 average 0.25
          // and get that color.
          Kpi(
            if (avgDrawdown.isNaN()) "--" else FxFormat.pctPlain(avgDrawdown, 1),
            "平均最大回撤",
            if (avgDrawdown > 0.2) FxColors.up else FxColors.text,
          )
          // A NaN average fails the < 1.0 test, so its "--" is drawn in FxColors.aurora, not
          // FxColors.up.
          Kpi(
            if (avgProfitFactor.isNaN()) "--" else FxFormat.dec(avgProfitFactor, 2),
            "平均盈亏比",
            if (avgProfitFactor < 1.0) FxColors.up else FxColors.aurora,
          )
        }
      }
    }
  }
}
