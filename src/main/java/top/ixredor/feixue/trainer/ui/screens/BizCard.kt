/*
 * Holds one card's content and callbacks as a value; BizCardItemContent casts each list entry to
 * this type and renders it with BizCardView.
 */
package top.ixredor.feixue.trainer.ui.screens

/**
 * Every field has a default: empty text, an empty list, or a callback that does nothing; inputMax
 * defaults to 200.
 */
data class BizCard(
    val title      : String  = "",
    val action     : String  = "",
    val onAction   : ()->Unit = {},
    val rows       : List<BizRow> = emptyList(),
    val grid       : List<Pair<String,String>> = emptyList(),
    val onGrid     : (Int)->Unit = {},
    val note       : String  = "",
    val input      : String  = "",
    val inputLabel : String  = "",
    val inputHint  : String  = "",
    val inputMax   : Int     = 200,
    val singleLine : Boolean = false,
    val onInput    : (String)->Unit = {},
    val submitLabel: String  = "",
    val onSubmit   : ()->Unit = {},
)
