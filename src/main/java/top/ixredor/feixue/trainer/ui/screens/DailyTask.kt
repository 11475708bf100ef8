package top.ixredor.feixue.trainer.ui.screens

/**
 * 每日任务
 *
 * DailyTask holds the values one task row reads. Progress and target are compared directly, so
 * with a target of 0 the task counts as done at once.
 */
internal data class DailyTask(val id: String, val badge: String, val title: String, val desc: String, val target: Int, val coin: Int, val progress: Int)
