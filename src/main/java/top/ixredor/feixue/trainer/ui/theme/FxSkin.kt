package top.ixredor.feixue.trainer.ui.theme

/** 配色皮肤：浅色与深色。 */
enum class FxSkin(val label: String) { LIGHT("雪日（浅色）"), DARK("雪夜（深色）") }
