/*
 * Drives WorkbookScreen for testBook, after WorkbookStore is initialised, the background workbook
 * sync has been given time to land and testBook has been installed as the remote list. Progress
 * for the book is reset before composing, so each test starts unanswered. The tests answer through
 * clicks and check both the feedback text and what WorkbookStore records as mastered, by question
 * index.
 */
package top.ixredor.feixue.trainer

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.ixredor.feixue.trainer.core.FxWorkbookCloud
import top.ixredor.feixue.trainer.core.FxWorkbooks
import top.ixredor.feixue.trainer.core.WorkbookStore
import top.ixredor.feixue.trainer.ui.screens.WorkbookScreen
import top.ixredor.feixue.trainer.ui.theme.FeiXueTheme

/** The workbook page (Sub "workbook") behind the gate: answering, progress kept, reset. */
@RunWith(RobolectricTestRunner::class)
class WorkbookScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * The order matters: the store needs the Context before the book is installed and reset, and
     * the screen reads the book by id when it is composed.
     */
    private fun open() {
        WorkbookStore.init(Gate.init())
        // FxWorkbookCloud.init fetches in the background: let it land first so it cannot replace this book.
        val until = System.currentTimeMillis() + 1_500
        while (!FxWorkbookCloud.synced && System.currentTimeMillis() < until) Thread.sleep(50)
        FxWorkbooks.setRemote(listOf(testBook))
        // Clears progress left by an earlier test, since WorkbookStore keeps it per book id.
        WorkbookStore.reset(testBook.id)
        rule.setContent { FeiXueTheme { WorkbookScreen(testBook.id, onBack = {}) } }
    }

    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The first question's answer is B, so A is wrong; the second question's answer is C, so C is
     * right and only index 1 is mastered, giving 1 of 2; continuing shows 题一 again, the question
     * answered wrong.
     */
    @Test fun answersOneByOneKeepsProgressAndContinuesWhereLeftOff() {
        open()
        click("开始练习")
        click("A. 甲")
        assertTrue(shown("回答错误，正确答案是 B") && shown("解析：解析一"))
        click("下一题")
        click("C. 寅")
        assertTrue(shown("回答正确"))
        // A correct answer is kept as mastered; the daily task t_wb counts these.
        assertEquals(setOf(1), WorkbookStore.correctOf(testBook.id))
        click("完成")
        assertTrue(shown("已掌握 1 / 2"))
        click("继续练习")
        assertTrue(shown("题一"))
    }

    /**
     * Marking question 0 correct first gives reset something to clear; afterwards the start button
     * and 0 of 2 come back and the stored set is empty.
     */
    @Test fun progressCanBeReset() {
        open()
        WorkbookStore.mark(testBook.id, 0, true)
        click("重置进度")
        assertTrue(shown("开始练习") && shown("已掌握 0 / 2"))
        assertTrue(WorkbookStore.correctOf(testBook.id).isEmpty())
    }
}
