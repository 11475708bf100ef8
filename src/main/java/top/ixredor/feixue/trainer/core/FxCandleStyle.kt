package top.ixredor.feixue.trainer.core

enum class FxCandleStyle(val label: String) { HOLLOW(""), SOLID(""), LINE(""), BAR("") }
