/*
 * Forwards minute-history loading to HistoryRepository.loadTraining, passing its three arguments
 * unchanged and null as the fourth.
 */
package top.ixredor.feixue.trainer.ui.screens

import top.ixredor.feixue.trainer.data.HistoryLoadResult
import top.ixredor.feixue.trainer.data.HistoryRepository

internal suspend fun loadMinuteHistory(full: String, periodParam: String, spanDays: Int): HistoryLoadResult =
    HistoryRepository.loadTraining(full, periodParam, spanDays, null)
