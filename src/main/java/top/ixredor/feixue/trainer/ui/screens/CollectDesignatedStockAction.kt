/*
 * Wraps collection in a no-argument click handler. Each invoke launches a coroutine in the given
 * scope, which calls collectDesignatedStock with the held state objects and returns at once.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.ixredor.feixue.trainer.data.StockRepository

// 点击后在协程中采集指定股票。
internal class CollectDesignatedStockAction(
    private val scope: CoroutineScope,
    private val collecting: MutableState<Boolean>,
    private val targetCode: MutableState<String>,
    private val repository: StockRepository,
    private val query: String,
    private val cached: SnapshotStateList<StockRepository.CachedStock>,
    private val targetName: MutableState<String>,
    private val start: MutableState<String>,
    private val end: MutableState<String>,
    private val hint: MutableState<String>,
    private val showTarget: MutableState<Boolean>,
    private val collectMsg: MutableState<String>,
) : () -> Any {
    /**
     * Nothing here sets collecting to true; collectDesignatedStock only resets it to false after
     * the repository call returns.
     */
    override fun invoke(): Any {
        scope.launch {
            // The query is fixed when the action is built, so later text edits take effect only
            // through a newly built action.
            collectDesignatedStock(
                repository,
                query,
                cached,
                collecting,
                targetCode,
                targetName,
                start,
                end,
                hint,
                showTarget,
                collectMsg
            )
        }
        // The type is () -> Any, so Unit is returned explicitly, and the launched Job is dropped,
        // so the click can neither await nor cancel it.
        return Unit
    }
}
