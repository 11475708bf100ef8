/*
 * Adapts a workbook to a no-argument callback that passes its id to onOpen.
 */
package top.ixredor.feixue.trainer.ui.screens

import top.ixredor.feixue.trainer.core.Workbook

internal class WorkbookOpenAction(private val onOpen: (String) -> Unit, private val b: Workbook) : () -> Unit {
    override fun invoke() {
        onOpen(b.id)
    }
}
