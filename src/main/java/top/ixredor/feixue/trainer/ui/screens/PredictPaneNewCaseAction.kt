/*
 * Bundles the five states and the repository into one suspend action, so callers run
 * predictPaneNewCase just by invoking it from a coroutine.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableState

import top.ixredor.feixue.trainer.data.StockRepository

internal class PredictPaneNewCaseAction(
    private val loading: MutableState<Boolean>,
    private val revealed: MutableState<Boolean>,
    private val verdict: MutableState<String?>,
    private val repo: StockRepository,
    private val case: MutableState<PredictCase?>,
) { suspend operator fun invoke() = predictPaneNewCase(loading, revealed, verdict, repo, case) }
