package top.ixredor.feixue.trainer.ui.charts

/**
 * Data class, so two ticks with the same index are equal.
 */
private data class Tick(val index: Int)
