/*
 * Turns a content-type function over items into one looked up by index.
 */
package top.ixredor.feixue.trainer.ui.screens

internal class BizCardContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
