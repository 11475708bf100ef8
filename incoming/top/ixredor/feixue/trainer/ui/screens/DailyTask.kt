package top.ixredor.feixue.trainer.ui.screens

/** 每日任务 */
internal data class DailyTask(val id: String, val badge: String, val title: String, val desc: String, val target: Int, val coin: Int, val progress: Int)
