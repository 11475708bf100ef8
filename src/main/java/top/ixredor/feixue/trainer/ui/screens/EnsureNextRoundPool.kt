package top.ixredor.feixue.trainer.ui.screens

import kotlin.jvm.internal.Ref
import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.core.Series
import top.ixredor.feixue.trainer.data.StockRepository

/**
 * Identical to ensureOpeningPool. pool.element is read once per call, and only mode.family is passed
 * on.
 */
internal suspend fun ensureNextRoundPool(
    repository: StockRepository,
    pool: Ref.ObjectRef<List<Series>>,
    presetCode: String,
    options: FxMode.Options,
    mode: FxMode
): List<Series> = ensurePool(repository, pool.element, presetCode, options, mode.family)
