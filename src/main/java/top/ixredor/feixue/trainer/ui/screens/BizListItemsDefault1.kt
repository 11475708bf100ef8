package top.ixredor.feixue.trainer.ui.screens

internal object BizListItemsDefault1 : (Any?) -> Void? {
    /**
     * Ignores its argument and always returns null, whatever the item.
     */
    override fun invoke(it: Any?): Void? = null
}
