package top.ixredor.feixue.trainer.ui.screens

/**
 * Index must lie within items, otherwise the list lookup throws.
 */
internal class WorkbookSheetContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
