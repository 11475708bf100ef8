/*
 * Runs one collection for the typed query and copies the outcome into Compose state. On success it
 * switches the target stock, resets the range, refreshes the cached list and hides the target
 * panel; on failure it only sets the message.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import top.ixredor.feixue.trainer.data.StockRepository
import top.ixredor.feixue.trainer.data.TencentApi

internal suspend fun collectDesignatedStock(
    repository: StockRepository,
    query: String,
    cached: SnapshotStateList<StockRepository.CachedStock>,
    collecting: MutableState<Boolean>,
    targetCode: MutableState<String>,
    targetName: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
    hint: MutableState<String>,
    showTarget: MutableState<Boolean>,
    collectMsg: MutableState<String>,
) {
    val result = repository.collect(query)
    // This is cleared before the branch, so the busy flag drops on both success and failure.
    collecting.value = false
    when (result) {
        is StockRepository.CollectResult.Success -> {
            // targetCode 设为 query 的规范形（如 "sh600519"）。
            targetCode.value = TencentApi.fullCode(query)
            targetName.value = result.name
            // The old start and end belonged to the previous stock, so both are blanked and a new
            // range must be picked.
            start.value = ""
            end.value = ""
            // This replaces the whole list with the repository's current cache rather than
            // appending the new stock.
            cached.clear()
            cached.addAll(repository.cachedStocks())
            hint.value = "已采集 ${result.name} · ${result.count} 个交易日，请选训练区间"
            showTarget.value = false
        }
        is StockRepository.CollectResult.Fail -> {
            // On failure only the message changes, so the target, range and list keep their
            // earlier values.
            collectMsg.value = result.msg
        }
    }
}
