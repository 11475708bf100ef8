/*
 * Turns a key function over items into one looked up by index.
 */
package top.ixredor.feixue.trainer.ui.screens

internal class BizCardKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
