/*
 * Builds watchlist rows from each item's stored klines, carrying the latest bar and its change
 * from the previous close. Items with fewer than two bars are dropped.
 */
package top.ixredor.feixue.trainer.ui.screens

import top.ixredor.feixue.trainer.data.StockRepository
import top.ixredor.feixue.trainer.data.WatchItem

internal fun watchlistRows(items: List<WatchItem>, repository: StockRepository): List<WatchRow> =
    items.mapNotNull { sampled ->
        val bars = repository.klines(sampled.code)
        if (bars.size < 2) null else {
            val last = bars.last()
            WatchRow(
                sampled.code, sampled.name, last,
                if (bars[bars.size - 2].close > 0) (last.close - bars[bars.size - 2].close) / bars[bars.size - 2].close else 0.0,
                bars
            )
        }
    }
