/*
 * Content-type function that gives null for every item, whatever its value.
 */
package top.ixredor.feixue.trainer.ui.screens

internal object BizCardNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
