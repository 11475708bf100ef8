package top.ixredor.feixue.trainer.ui.screens

/** Maps a lazy list index to the content type of the item at that position. */
class RankScreenItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * The type comes from the item rather than the index; index must be below items.size.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
