package top.ixredor.feixue.trainer.ui.screens

import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.core.Series
import top.ixredor.feixue.trainer.data.StockRepository

/**
 * Identical to buildMarketPool. Only mode.family from mode is passed to buildPool.
 */
internal fun buildPoolForEmptyCheck(
    repository: StockRepository,
    presetCode: String,
    options: FxMode.Options,
    mode: FxMode
): List<Series> = buildPool(repository, presetCode, options, mode.family)
