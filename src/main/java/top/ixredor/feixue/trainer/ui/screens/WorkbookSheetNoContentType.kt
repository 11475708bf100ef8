package top.ixredor.feixue.trainer.ui.screens

/**
 * Returns null for every item, whatever value is passed in.
 */
internal object WorkbookSheetNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
