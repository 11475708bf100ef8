package top.ixredor.feixue.trainer.core

/** 收藏夹：id 为创建时间戳，name 为用户起的名字。 */
data class FavFolder(val id: String, val name: String)
