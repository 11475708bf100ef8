package top.ixredor.feixue.trainer.ui.screens

// Default content type for list items: none.
object RankScreenNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every call yields null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
