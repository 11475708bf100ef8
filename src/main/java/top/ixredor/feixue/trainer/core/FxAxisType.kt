package top.ixredor.feixue.trainer.core

enum class FxAxisType(val label: String) { NORMAL(""), LOG(""), PERCENT("") }
