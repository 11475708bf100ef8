package top.ixredor.feixue.trainer.ui.screens

internal object BizCardNoContentType : (Any?) -> Void? {
    /**
     * Ignores its argument and always returns null, whatever the item.
     */
    override fun invoke(it: Any?): Void? = null
}
