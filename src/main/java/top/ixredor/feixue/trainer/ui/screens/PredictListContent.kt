/*
 * Packages the prediction screen's states, coroutine scope and repository into one object that can
 * serve as LazyListScope content. Each invoke forwards these captured values, together with the
 * given list scope, to buildPredictList.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import top.ixredor.feixue.trainer.data.StockRepository

/**
 * The states are held as references, not values, so buildPredictList reads and writes their
 * current contents on every invocation.
 */
internal class PredictListContent(
    private val predictCase: PredictCase,
    private val selectedState: MutableState<StockSearchResult?>,
    private val pageState: MutableIntState,
    private val typeState: MutableIntState,
    private val expandedState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val repository: StockRepository,
    private val hitsState: MutableState<List<PatternHit>>,
    private val errorState: MutableState<String?>,
) : Function1<LazyListScope, Unit> {
    /**
     * This rebuilds the list items each time the lazy list runs its content.
     */
    override fun invoke(listScope: LazyListScope): Unit =
        buildPredictList(
            listScope,
            predictCase,
            selectedState,
            pageState,
            typeState,
            expandedState,
            scope,
            repository,
            hitsState,
            errorState
        )
}
