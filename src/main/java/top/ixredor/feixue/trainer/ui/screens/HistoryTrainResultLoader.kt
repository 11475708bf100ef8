/*
 * Loads history training data through HistoryRepository.
 */
package top.ixredor.feixue.trainer.ui.screens

import top.ixredor.feixue.trainer.data.HistoryLoadResult
import top.ixredor.feixue.trainer.data.HistoryRepository

internal suspend fun loadHistoryTrainResult(full: String, period: String, days: Int, anchor: String): HistoryLoadResult {
    // A blank or whitespace-only anchor is passed on as null.
    return HistoryRepository.loadTraining(full, period, days, anchor.ifBlank { null })
}
