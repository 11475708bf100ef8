/*
 * Builds one practice session from two feeds: about a year of daily K lines from TencentApi, then
 * up to 640 minute bars from the replaceable source. Minute bars are grouped by date, and a start
 * day is chosen from the anchor or from the last spanDays dates. Each day in the window becomes an
 * IntradayDay with a running average price and a previous close taken from the daily data.
 * Failures come back as an error message in HistoryLoadResult and are not thrown.
 */
package top.ixredor.feixue.trainer.data

import java.util.ArrayList

/**
 * 多周期练习数据：
 * - **日 K**：使用**腾讯日 K**，数据范围为近 1 年。
 * - **分钟 K**：使用数据源返回的**最近 640 根**分钟 K（时长 = 根数 × 周期），再截取「锚定交易日起连续若干天」做练习。
 *
 * 默认数据源为 [TencentMinuteSource]，可通过 [setSource] 替换。
 */
object HistoryRepository {
    /**
     * Shared by every later loadTraining call until setSource swaps it.
     */
    private var source: MinuteDataSource = TencentMinuteSource

    fun setSource(s: MinuteDataSource) { source = s }

    /**
     * @param anchorDate 可选，与 [MinKBar.date] 一致的锚定日；为空或不在可用日列表内时回退为「最近一窗起点」。
     */
    suspend fun loadTraining(
        full: String,
        period: String,
        spanDays: Int,
        anchorDate: String? = null,
    ): HistoryLoadResult {
        // Fetched before the minute bars, so daily data still reaches the caller when the minute
        // fetch returns nothing.
        val dailyRaw = TencentApi.fetchKline(full, yearsAgo(1), today())
        val dailyByDate = dailyRaw.associateBy { it.date }

        val bars = source.fetchMinuteK(full, period, 640)
        // With no minute bars, the daily dates stand in as availableDays.
        if (bars.isEmpty()) {
            return HistoryLoadResult(
                emptyList(),
                dailyRaw,
                emptyList(),
                dailyByDate.keys.sorted(),
                "未取到分钟行情，请检查网络，或稍后重试（腾讯接口仅保留近段时间的分钟K）",
            )
        }

        // The sorted map orders dates by string comparison; sortedDates inherits that order.
        val grouped = bars.groupBy { it.date }.toSortedMap()
        val sortedDates = grouped.keys.toList()

        // Example: dates d1..d5, spanDays 3, anchor null or not listed, gives takeLast d3..d5, so
        // the start is d3. A spanDays of 0 gives an empty list and the "no trading day" result.
        val startDate = when {
            anchorDate.isNullOrBlank() -> sortedDates.takeLast(spanDays).firstOrNull()
            sortedDates.contains(anchorDate) -> anchorDate
            else -> sortedDates.takeLast(spanDays).firstOrNull()
        } ?: return HistoryLoadResult(
            emptyList(), dailyRaw, bars, sortedDates, "无可用交易日",
        )

        // The end index is at least startIdx+1 and at most the list size. With startIdx 4, size 5
        // and spanDays 3, the window holds only d5. The `!!` holds because each d comes from
        // grouped's own keys.
        val startIdx = sortedDates.indexOf(startDate)
        // 至少取一个交易日
        val window = sortedDates.subList(startIdx, minOf(maxOf(startIdx + spanDays, startIdx + 1), sortedDates.size))
            .map { d -> buildIntraday(d, grouped[d]!!, dailyByDate) }
            .mapNotNull { it }

        return HistoryLoadResult(
            days = window,
            daily = dailyRaw,
            rawMins = bars,
            availableDays = sortedDates,
            error = if (window.isEmpty()) "交易日数据为空" else null,
        )
    }

    /**
     * The date is looked up in the daily keys, which are sorted on every call. When the date is
     * the first daily date or missing, idx is 0 or -1 and the first minute bar's open is used
     * instead.
     */
    private fun buildIntraday(
        date: String,
        bars: List<MinKBar>,
        dailyByDate: Map<String, KLine>,
    ): IntradayDay? {
        if (bars.isEmpty()) return null
        val allDates = dailyByDate.keys.sorted()
        val idx = allDates.indexOf(date)
        val prevClose = if (idx > 0) dailyByDate[allDates[idx - 1]]?.close else null

        // cv and ca are the cumulative volume and the cumulative close×volume. Example: (10, 100)
        // then (11, 300) gives an avg of 4300/400 = 10.75. Until any volume is seen, the bar's
        // close is used.
        var cv = 0.0
        var ca = 0.0
        val intraBars = ArrayList<MinBar>(bars.size)
        for (b in bars) {
            cv += b.volume
            ca += b.close * b.volume
            val vw = if (cv > 0) ca / cv else b.close
            intraBars.add(MinBar(b.time, b.close, vw, b.volume))
        }
        return IntradayDay(date, prevClose ?: bars.first().open, intraBars)
    }

    /**
     * The date comes from the device's default-zone Calendar; MONTH is zero-based, hence +1.
     */
    private fun yearsAgo(y: Int): String {
        val c = java.util.Calendar.getInstance(); c.add(java.util.Calendar.YEAR, -y)
        return "%04d-%02d-%02d".format(c[java.util.Calendar.YEAR], c[java.util.Calendar.MONTH] + 1, c[java.util.Calendar.DAY_OF_MONTH])
    }

    private fun today(): String {
        val c = java.util.Calendar.getInstance()
        return "%04d-%02d-%02d".format(c[java.util.Calendar.YEAR], c[java.util.Calendar.MONTH] + 1, c[java.util.Calendar.DAY_OF_MONTH])
    }
}
