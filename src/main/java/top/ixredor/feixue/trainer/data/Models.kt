package top.ixredor.feixue.trainer.data

// 破产线
const val BUST_LINE = 5_000.0
// 破产后重置到的雪花币
const val BUST_RESET_COIN = 10_000.0
