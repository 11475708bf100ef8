package top.ixredor.feixue.trainer.ui.screens

import top.ixredor.feixue.trainer.data.KLine

// 一道预测题：展示前段 + 真实未来 + 隐藏分隔点
internal data class PredictCase(val name: String, val code: String, val shown: List<KLine>, val future: List<KLine>, val splitIndex: Int)
