/*
 * Suspending call that reads the shared pool reference and delegates to ensurePool, the same call
 * ensureNextRoundPool makes.
 */
package top.ixredor.feixue.trainer.ui.screens

import kotlin.jvm.internal.Ref
import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.core.Series
import top.ixredor.feixue.trainer.data.StockRepository

/**
 * Reads pool.element without storing the returned list back into it.
 */
internal suspend fun ensureOpeningPool(
    repository: StockRepository,
    pool: Ref.ObjectRef<List<Series>>,
    presetCode: String,
    options: FxMode.Options,
    mode: FxMode
): List<Series> = ensurePool(repository, pool.element, presetCode, options, mode.family)
