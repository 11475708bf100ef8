package top.ixredor.feixue.trainer.core

import top.ixredor.feixue.trainer.data.KLine

/** 一只标的的 K 线序列。 */
data class Series(val code: String, val name: String, val klines: List<KLine>)
