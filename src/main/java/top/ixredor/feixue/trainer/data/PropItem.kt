package top.ixredor.feixue.trainer.data

/** 商店道具 */
data class PropItem(
    val id: String,
    val name: String,
    val desc: String,
    val count: Int = 0,
    val price: Int = 0,               // 价格
)
