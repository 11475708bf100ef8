package top.ixredor.feixue.trainer.ui.components

/** 一颗粒子：极坐标角度 / 半径 / 相位 / 大小 / 是否白色。 */
private data class HeroParticle(val ang: Float, val rad: Float, val ph: Float, val sz: Float, val white: Boolean)
