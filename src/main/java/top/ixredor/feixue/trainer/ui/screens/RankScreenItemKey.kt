package top.ixredor.feixue.trainer.ui.screens

/** Maps a lazy list index to the key of the item at that position. */
class RankScreenItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Each call looks the item up again, so index must stay below items.size.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
