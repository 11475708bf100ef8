package top.ixredor.feixue.trainer.core

/** Trade side. */
enum class FxSide { BUY, SELL }
