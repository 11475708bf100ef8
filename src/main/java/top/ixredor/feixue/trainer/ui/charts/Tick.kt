/*
 * Holds a single integer index as a value type.
 */
package top.ixredor.feixue.trainer.ui.charts

/**
 * Being a data class, two ticks with equal indices compare equal and hash alike.
 */
internal data class Tick(val index: Int)
