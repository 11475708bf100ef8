package top.ixredor.feixue.trainer.ui.screens

/**
 * Returns null for every item, whatever value is passed in.
 */
internal object WorkbookSheetDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
