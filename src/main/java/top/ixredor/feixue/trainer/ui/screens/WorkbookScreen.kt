/*
 * Runs a workbook: one screen switches between the book's detail and question-by-question
 * answering, while a list builder and a header serve the workbook tab. WorkbookScreen holds two
 * pieces of state, the current question index and the chosen option. A null index shows the
 * detail, and a null choice means the question is still open. Answers go to WorkbookStore.mark,
 * and the detail, the cards and the resume point all read the mastered set back through
 * WorkbookStore.correctOf.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FxWorkbooks
import top.ixredor.feixue.trainer.core.Workbook
import top.ixredor.feixue.trainer.core.WorkbookStore
import top.ixredor.feixue.trainer.ui.components.FxEmpty
import top.ixredor.feixue.trainer.ui.components.FxGhostButton
import top.ixredor.feixue.trainer.ui.components.FxPrimaryButton
import top.ixredor.feixue.trainer.ui.components.FxTopBar
import top.ixredor.feixue.trainer.ui.components.fxPageBg
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

/**
 * 练习册页（Sub "workbook"）：书的详情与掌握进度；开始/继续练习后逐题作答——选择、对错与解析、下一题。
 * 答对的题记入 [WorkbookStore]（每日任务 t_wb 按它计数），继续时从第一道未掌握的题开始；进度可重置。
 */
@Composable
fun WorkbookScreen(bookId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on Unit, the init runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { WorkbookStore.init(context) }
    // An id that matches no book leaves book null, and the page then shows only the empty state.
    val book = FxWorkbooks.all.firstOrNull { it.id == bookId }
    // 正在作答的题号；null 为详情
    var current by remember { mutableStateOf<Int?>(null) }
    // 本题所选的选项；null 为尚未作答
    var chosen by remember { mutableStateOf<Int?>(null) }

    Column(Modifier.fillMaxSize().fxPageBg()) {
        // Back leaves the questions for the detail first, then the page.
        FxTopBar(book?.title ?: "练习册", onBack = { if (current == null) onBack() else { current = null; chosen = null } })
        // Copied into a local val so the smart cast to Int holds in the branches below; a
        // delegated var cannot be smart cast.
        val index = current
        if (book == null) {
            FxEmpty("📚", "暂无该练习册", "题库同步后再试")
        } else if (index == null) {
            val mastered = WorkbookStore.correctOf(book.id)
            LazyColumn(Modifier.weight(1f).padding(horizontal = FxLayout.HeaderPadH)) {
                item { WorkbookCard(book, null) }
                item {
                    // Worked example: with from 0, total 10 and mastered {0, 1, 3}, the run starts
                    // at question 2. With all ten mastered, no index is free and the run restarts
                    // at from.
                    with(WorkbookDetailStartItem({ _, from ->
                        // Continue at the first question not yet mastered; all mastered starts over.
                        current = (from until book.total).firstOrNull { it !in mastered } ?: from
                        // Clears any choice left from an earlier question, so the new one opens
                        // unanswered.
                        chosen = null
                    }, book.id, mastered.size)) { invoke() }
                }
                // The reset button appears only once at least one question is mastered.
                if (mastered.isNotEmpty()) item {
                    Spacer(Modifier.height(10.dp))
                    FxGhostButton("重置进度", onClick = { WorkbookStore.reset(book.id) })
                }
            }
        } else {
            val q = book.questions[index]
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
                // The counter is one-based, so index 0 reads 第 1 / N 题, and the tag is appended
                // only when it is not blank.
                Text(
                    "第 ${index + 1} / ${book.total} 题" + if (q.tag.isNotBlank()) " · ${q.tag}" else "",
                    color = FxColors.textDim, fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text(q.stem, color = FxColors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
                Spacer(Modifier.height(14.dp))
                q.options.forEachIndexed { k, opt ->
                    // After answering, the right option turns green and a wrong pick red.
                    val bg = when {
                        // Before an answer every option keeps the card colour. After one, a
                        // correct pick matches k == q.answer first and so gets only the answer
                        // tint, while untouched options stay plain.
                        chosen == null -> FxColors.card
                        k == q.answer -> FxColors.down.copy(alpha = 0.28f)
                        k == chosen -> FxColors.up.copy(alpha = 0.28f)
                        else -> FxColors.card
                    }
                    // Options are lettered by adding their index to 'A', so option 2 reads C.
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp)).background(bg)
                            .clickable(enabled = chosen == null) {
                                // Clicks are enabled only while chosen is null, so each question
                                // records a single answer, and mark stores whether that pick
                                // matched q.answer.
                                chosen = k
                                WorkbookStore.mark(book.id, index, k == q.answer)
                            }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { Text("${'A' + k}. $opt", color = FxColors.text, fontSize = 14.sp) }
                }
                // The verdict, the explanation and the next button appear only after a choice,
                // with c as the picked index.
                chosen?.let { c ->
                    val ok = c == q.answer
                    Spacer(Modifier.height(10.dp))
                    Text(
                        if (ok) "回答正确" else "回答错误，正确答案是 ${'A' + q.answer}",
                        color = if (ok) FxColors.down else FxColors.up, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                    if (q.explain.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text("解析：${q.explain}", color = FxColors.textDim, fontSize = 13.sp, lineHeight = 20.sp)
                    }
                    Spacer(Modifier.height(16.dp))
                    // last is true on the final question. With total 10, index 9 gives 10 >= 10,
                    // so the button reads 完成 and returns to the detail instead of advancing.
                    val last = index + 1 >= book.total
                    FxPrimaryButton(if (last) "完成" else "下一题", onClick = {
                        chosen = null
                        current = if (last) null else index + 1
                    })
                }
            }
        }
    }
}

/** 练习册 Tab 的列表：每本书一张卡，点开进入该书。 */
internal fun LazyListScope.workbookSheet(onOpenWorkbook: (String) -> Unit) {
    val books = FxWorkbooks.all
    // With no books, the list gets one empty-state item and returns before items is called, so no
    // card is built.
    if (books.isEmpty()) {
        item { FxEmpty("📚", "暂无练习册", "联网后自动同步题库") }
        return
    }
    // WorkbookSheetNoContentType returns null for every book, so all cards share one content type.
    // The items have no key, so they are tracked by position.
    items(books.size, contentType = WorkbookSheetContentTypeLookup(WorkbookSheetNoContentType, books)) { i ->
        Column(Modifier.padding(horizontal = FxLayout.HeaderPadH, vertical = 5.dp)) {
            // Here the card gets an open action, unlike the detail page, which passes null.
            WorkbookCard(books[i], WorkbookOpenAction(onOpenWorkbook, books[i]))
        }
    }
}

/** 练习册 Tab 的头部：标题与册数。 */
@Composable
internal fun WorkbookHeaderBlock(count: Int) {
    Column(Modifier.fillMaxWidth().padding(horizontal = FxLayout.HeaderPadH, vertical = 12.dp)) {
        Text("K 线练习册", color = FxColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("四选一闯关 · 共 $count 本", color = FxColors.textDim, fontSize = 12.sp)
    }
}

// 一本书的卡片：渐变底、标题、难度、两行简介与掌握进度；onClick 为空时不可点。
@Composable
private fun WorkbookCard(b: Workbook, onClick: (() -> Unit)?) {
    // The clickable modifier is added only when onClick is set. Otherwise plain Modifier adds
    // nothing, so the detail page's card ignores taps.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(FxLayout.cardCornerLg))
            .background(Brush.horizontalGradient(listOf(Color(b.colorStart), Color(b.colorEnd))))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(b.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(b.level, color = Color.White, fontSize = 11.sp)
        }
        Spacer(Modifier.height(6.dp))
        Text(b.line1, color = Color(0xE6FFFFFF), fontSize = 12.sp)
        Text(b.line2, color = Color(0xB3FFFFFF), fontSize = 11.sp)
        Spacer(Modifier.height(10.dp))
        // Progress is read from WorkbookStore on each composition of the card, as the size of the
        // mastered set against total.
        Text("已掌握 ${WorkbookStore.correctOf(b.id).size} / ${b.total}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
