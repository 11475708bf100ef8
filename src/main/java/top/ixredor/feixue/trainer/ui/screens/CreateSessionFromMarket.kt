/*
 * Suspending wrapper that passes all five arguments, in order, to createFromWholeMarket.
 */
package top.ixredor.feixue.trainer.ui.screens

import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.core.FxSession
import top.ixredor.feixue.trainer.data.StockRepository

/**
 * The nullable result comes straight from createFromWholeMarket.
 */
internal suspend fun createSessionFromMarket(
    repository: StockRepository,
    mode: FxMode,
    options: FxMode.Options,
    barsOverride: Int,
    initialCoin: Double
): FxSession? = createFromWholeMarket(repository, mode, options, barsOverride, initialCoin)
