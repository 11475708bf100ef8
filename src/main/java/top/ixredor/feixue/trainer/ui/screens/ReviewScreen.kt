/*
 * Builds the review page as one scrolling lazy list over the training records and notes held by
 * AppStore. The list runs through entry cards, a summary of counts and total time, note category
 * shortcuts, up to twenty record cards and up to twenty note rows, in that order. The record and
 * note sections each fall back to a single placeholder item when their list is empty. Taps are not
 * handled here; they go out through onEntryClick and onNoteClick, the second receiving a string
 * key. Each record card keeps its own expanded flag and, while expanded, shows sentences that
 * diagnose builds from that record's ratios.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.NoteItem
import top.ixredor.feixue.trainer.data.TrainRecord
import top.ixredor.feixue.trainer.ui.components.FxCard
import top.ixredor.feixue.trainer.ui.components.FxTag
import top.ixredor.feixue.trainer.ui.components.fxPageBg
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

/**
 * Both callbacks default to no-ops, so the screen renders without navigation wired in. The records
 * and notes lists are read from AppStore on each composition and shared by every section below.
 */
@Composable
fun ReviewScreen(
  onEntryClick: () -> Unit = {},
  onNoteClick: (String) -> Unit = {},
) {
  val records = AppStore.records
  val notes = AppStore.notes

  LazyColumn(
    modifier = Modifier.fillMaxSize().fxPageBg(),
    contentPadding = PaddingValues(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    // 强复盘专区入口
    item {
      Column {
        Text(
          "👀 复盘中心",
          color = FxColors.text,
          fontSize = 17.sp,
          fontWeight = FontWeight.Bold,
        )
        // Both cards take weight(1f), so the row splits evenly in two. The first reports through
        // onEntryClick; the second reuses onNoteClick with a fixed key.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
          EntryCard(
            "⚡ 快速认知复盘",
            "~37分钟 · 5个窗口",
            FxColors.frost,
            Modifier.weight(1f),
          ) { onEntryClick() }
          EntryCard(
            "📖 全息系统训练",
            "~140分钟 · 20+窗口",
            FxColors.frostSoft,
            Modifier.weight(1f),
          ) { onNoteClick("长复盘") }
        }
      }
    }

    // 概览
    item {
      FxCard(padding = 14) {
        Text("综合分析", color = FxColors.textDim, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
          Kpi(records.size.toString(), "已复盘局数")
          // Total study time is the sum of every record's durationSec, formatted as one duration,
          // so an empty list formats 0.
          Kpi(FxFormat.duration(records.sumOf { it.durationSec }), "累计研习")
          Kpi(AppStore.notes.size.toString(), "复盘笔记")
        }
      }
    }

    // 笔记分类
    item {
      Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        NoteEntry("✨", "特色笔记", FxColors.frost, Modifier.weight(1f)) { onNoteClick("特色") }
        NoteEntry("✏️", "自定义笔记", FxColors.frostSoft, Modifier.weight(1f)) { onNoteClick("自定义") }
      }
    }

    // 历年记录
    item {
      Column {
        Text("历年记录 (${records.size})", color = FxColors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text("多种视图，快速定位任意一局", color = FxColors.textFaint, fontSize = 11.sp)
      }
    }
    // The item count is capped at 20, but indices read from the full list. With 35 records,
    // indices 0 to 19 are shown and the rest are left out.
    if (records.isEmpty()) {
      item(content = EmptyRecordsHint)
    } else {
      items(records.take(20).size) { ReplayCard(records[it]) }
    }

    // 笔记库
    item {
      Text("笔记库做题文字笔记 (${notes.size})", color = FxColors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
    if (notes.isEmpty()) {
      item(content = EmptyNotesHint)
    } else {
      // The same cap of 20 applies to notes, and each row forwards onNoteClick as its open
      // handler.
      items(notes.take(20).size) { NoteRow(notes[it], onNoteClick) }
    }

    item {
      Spacer(Modifier.height(6.dp))
      Text("人心多有困悟，静心复盘，定有精进", color = FxColors.textFaint, fontSize = 10.sp)
    }
    item(content = ReviewScreenSlots.listEndSpacer)
  }
}

/**
 * The caller's modifier comes first, so a weight it carries applies to the outer card. The clip,
 * the translucent white background and the click all cover the whole card. A 4dp strip on top
 * fades horizontally from the given color to that color at 0.2 alpha.
 */
@Composable
internal fun EntryCard(title: String, sub: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
  Column(
    modifier = modifier
      .clip(RoundedCornerShape(FxLayout.cardCorner))
      .background(Color(0x26FFFFFF))
      .clickable { onClick() },
  ) {
    Box(Modifier.fillMaxWidth().height(4.dp).background(
      Brush.horizontalGradient(listOf(color, color.copy(alpha = 0.2f))),
    ))
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp)) {
      Text(title, color = Color(0xFFFFFFFF), fontSize = 14.sp, fontWeight = FontWeight.Bold)
      Spacer(Modifier.height(4.dp))
      Text(sub, color = Color(0xB3FFFFFF), fontSize = 11.sp)
    }
  }
}

/**
 * Only the value's color can be changed. The label is always small and uses FxColors.textFaint.
 */
@Composable
internal fun Kpi(value: String, label: String, color: Color = FxColors.text) {
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Text(value, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(3.dp))
    Text(label, color = FxColors.textFaint, fontSize = 9.sp)
  }
}

/**
 * Padding follows clickable, so the padded area is part of the tap target. The background is the
 * given color at 0.14 alpha, and the label uses the same color at full strength.
 */
@Composable
private fun NoteEntry(emoji: String, label: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
  Column(
    modifier = modifier
      .clip(RoundedCornerShape(FxLayout.cardCorner))
      .background(color.copy(alpha = 0.14f))
      .clickable { onClick() }
      .padding(vertical = 14.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(emoji, fontSize = 20.sp)
    Spacer(Modifier.height(6.dp))
    Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Medium)
  }
}

/**
 * Sentences come out in a fixed order: return against the instrument, hold rate, then heavy rate
 * and drawdown, then trade quality. Return and hold rate always add one line each; heavy rate and
 * drawdown add a line only above their thresholds.
 */
private fun diagnose(r: TrainRecord): List<String> {
  val out = mutableListOf<String>()
  // The second figure is return minus the instrument's own move. For example, 0.12 − 0.05 gives
  // 0.07 to format. Only the wording changes with whether the return beats that move.
  out += if (r.returnPct >= r.rangePct)
    "本局收益 ${FxFormat.pct(r.returnPct)}，跑赢标的自身涨跌 ${FxFormat.pct(r.returnPct - r.rangePct)}。"
  else
    "本局收益 ${FxFormat.pct(r.returnPct)}，与标的自身涨跌相比 ${FxFormat.pct(r.returnPct - r.rangePct)}。"

  // Both bounds are strict. A hold rate of exactly 0.25 or exactly 0.85 falls through to the
  // balanced sentence.
  if (r.holdRate < 0.25)
    out += "持仓率仅 ${FxFormat.pctPlain(r.holdRate, 0)}，绝大多数时间在空仓。若行情本身向上，说明过于保守。"
  else if (r.holdRate > 0.85)
    out += "持仓率高达 ${FxFormat.pctPlain(r.holdRate, 0)}，几乎全程在场。注意区分「趋势中」与「下跌中」的持有。"
  else
    out += "持仓率 ${FxFormat.pctPlain(r.holdRate, 0)}，节奏比较均衡。"

  if (r.heavyRate > 0.6)
    out += "重仓率 ${FxFormat.pctPlain(r.heavyRate, 0)} 偏高，一旦方向判断错误，回撤会迅速放大。"

  if (r.maxDrawdown > 0.25)
    out += "最大回撤 ${FxFormat.pctPlain(r.maxDrawdown, 1)} 偏大，建议在设置里打开止盈止损。"

  // With zero opens, win rate and profit factor are never examined. A win rate from 0.4 up to just
  // under 0.6 adds nothing.
  if (r.openCount == 0) {
    out += "本局没有开仓，属于纯观察局。下次可以试着在明确的信号上出手。"
  } else {
    if (r.openWinRate >= 0.6) out += "开仓胜率 ${FxFormat.pctPlain(r.openWinRate)}，择时不错。"
    else if (r.openWinRate < 0.4) out += "开仓胜率 ${FxFormat.pctPlain(r.openWinRate)} 偏低，入场点可以再等一个确认信号。"

    // The range is closed, so 0.5 gets the below-one warning. Values of 0, 0.995, or anything from
    // there up to just under 1.5 (for example 1.2) add no sentence; 1.5 or more gets the positive
    // line.
    if (r.profitFactor in 0.01..0.99)
      out += "盈亏比 ${FxFormat.dec(r.profitFactor, 2)} 小于 1，盈利单不足以覆盖亏损单，先把止盈做得比止损更远一些。"
    else if (r.profitFactor >= 1.5)
      out += "盈亏比 ${FxFormat.dec(r.profitFactor, 2)}，赚多亏少的结构已经形成。"
  }
  return out
}

/** 历局复盘卡，展开后可见文字诊断 */
@Composable
internal fun ReplayCard(r: TrainRecord) {
  // The flag starts collapsed whenever the card enters composition, and it is local to this card.
  var open by remember { mutableStateOf(false) }
  // A return of exactly zero counts as up and takes the up color.
  val up = r.returnPct >= 0
  FxCard(padding = 14) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      FxTag(r.modeName, FxColors.frostSoft)
      Spacer(Modifier.width(8.dp))
      Text("${r.name} ${r.code.uppercase()}", color = FxColors.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
      Spacer(Modifier.weight(1f))
      Text(FxFormat.pct(r.returnPct), color = if (up) FxColors.up else FxColors.down, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(8.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
      Kpi(FxFormat.pctPlain(r.holdRate, 0), "持仓率")
      Kpi(FxFormat.pctPlain(r.heavyRate, 0), "重仓率")
      Kpi(FxFormat.pctPlain(r.openWinRate), "开仓胜率")
      Kpi(FxFormat.pctPlain(r.maxDrawdown, 1), "最大回撤")
      // Profit factors of 90 or more show a dash instead of a number. For example, 120 shows "—",
      // while 2.345 is passed to FxFormat.dec with 2 decimals.
      Kpi(if (r.profitFactor >= 90) "—" else FxFormat.dec(r.profitFactor, 2), "盈亏比")
    }
    Spacer(Modifier.height(8.dp))
    // Tapping the label flips open. diagnose runs only while the card is expanded, and it is
    // called again on each recomposition of the expanded card.
    Text(
      if (open) "收起诊断 ▲" else "查看智能诊断 ▼",
      modifier = Modifier.clickable { open = !open },
      color = FxColors.frost,
      fontSize = 11.sp,
    )
    if (open) {
      Spacer(Modifier.height(8.dp))
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(10.dp))
          .background(FxColors.cardHi)
          .padding(10.dp),
      ) {
        Column {
          diagnose(r).forEach {
            Text("· $it", color = FxColors.textDim, fontSize = 11.sp, lineHeight = 17.sp)
            Spacer(Modifier.height(4.dp))
          }
          Spacer(Modifier.height(2.dp))
          // The footer joins the formatted start and end dates, the time spent and the number of
          // opens into one faint line.
          Text(
            "${FxFormat.fullDate(r.startDate)} ~ ${FxFormat.fullDate(r.endDate)} · 用时 ${FxFormat.duration(r.durationSec)} · 开仓 ${r.openCount} 次",
            color = FxColors.textFaint, fontSize = 10.sp,
          )
        }
      }
    }
  }
}

/** 训练记录为空时的占位。 */
private val EmptyRecordsHint = ReviewScreenSlots.emptyRecords

/** 笔记为空时的占位。 */
private val EmptyNotesHint = ReviewScreenSlots.emptyNotes

/** 笔记行：卡片内容见 [NoteCardContent]，「编辑」交给 [onOpenNote]。 */
@Composable
private fun NoteRow(note: NoteItem, onOpenNote: (String) -> Unit) {
  // NoteCardContent(note, onOpenNote) returns a function, which is called with FxCard's content
  // receiver. This row itself only adds the card with 14dp corners.
  FxCard(cornerDp = 14) { NoteCardContent(note, onOpenNote)(this) }
}
