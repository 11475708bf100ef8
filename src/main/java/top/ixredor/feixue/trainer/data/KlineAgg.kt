/*
 * Aggregates daily K lines into weekly or monthly bars and computes SMA and EMA series over them.
 * group makes a single pass and starts a new bar whenever the key changes. Input must therefore be
 * in date order, with days of one period adjacent. Each output bar carries the date of its first
 * day.
 */
package top.ixredor.feixue.trainer.data

object KlineAgg {
    // ---------- 日 → 周 / 月 ----------
    /** 日聚合成周线：O=首日开，C=末日收，H/L=极值，V=和（简化：按年内周序分组）。 */
    fun weekly(daily: List<KLine>): List<KLine> = group(daily) { isoWeekKey(it.date) }

    /** 日聚合成月线 */
    fun monthly(daily: List<KLine>): List<KLine> = group(daily) { it.date.substring(0, 7) }

    private fun group(daily: List<KLine>, key: (KLine) -> String): List<KLine> {
        if (daily.isEmpty()) return emptyList()
        val out = ArrayList<KLine>()
        var cur: String? = null; var o = 0.0; var h = 0.0; var l = 0.0; var c = 0.0; var v = 0.0; var date = ""
        for (k in daily) {
            val groupKey = key(k)
            if (groupKey != cur) {
                if (cur != null) out.add(KLine(date, o, c, h, l, v))
                cur = groupKey; o = k.open; c = k.close; h = k.high; l = k.low; v = 0.0; date = k.date
            }
            if (k.high > h) h = k.high; if (k.low < l) l = k.low; c = k.close; v += k.volume
        }
        // Flushes the final group, which no key change ever closes.
        if (cur != null) out.add(KLine(date, o, c, h, l, v))
        return out
    }

    /** 周编号键：year-W周数（按年内天序/7 近似 ISO 周）。 */
    private fun isoWeekKey(date: String): String {
        // yyyy-MM-dd → 取年 + 该年的第几天(1-366)的周序 (简化)
        val p = date.split("-"); if (p.size < 3) return date
        // Unparsable parts fall back to year 0, month 1, day 1.
        val y = p[0].toIntOrNull() ?: 0; val m = p[1].toIntOrNull() ?: 1; val d = p[2].toIntOrNull() ?: 1
        val dayOfYear = dayOfYear(y, m, d)
        // Weeks count from 1 January and not from Monday. Days 1–7 give W1 and day 8 gives W2,
        // while 31 December of a leap year (day 366) gives W53.
        val week = ((dayOfYear + 6) / 7)
        return "$y-W$week"
    }

    private fun dayOfYear(y: Int, m: Int, d: Int): Int {
        val leap = (y % 4 == 0 && y % 100 != 0) || (y % 400 == 0)
        // Days before each month in a common year. 1 March of a leap year is 59 + 1 + 1 = 61.
        val days = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        return days[m - 1] + d + (if (m > 2 && leap) 1 else 0)
    }

    // ---------- 指标 ----------
    /** 简单移动平均：返回与数据等长的 MA（前 period-1 为 null）。useClose=true取收盘，否则成交量。 */
    fun ma(list: List<KLine>, period: Int, useClose: Boolean = true): List<Double?> {
        if (period <= 0) return list.map { null }
        val out = ArrayList<Double?>(list.size)
        var sum = 0.0
        for (i in list.indices) {
            sum += if (useClose) list[i].close else list[i].volume
            // Sliding window: with period 3, i=2 averages indices 0–2, and i=3 drops index 0.
            if (i >= period) sum -= if (useClose) list[i - period].close else list[i - period].volume
            out.add(if (i >= period - 1) sum / period else null)
        }
        return out
    }

    /**
     * 指数移动平均：
     * k = 2/(period+1)；EMA[i] = price×k + EMA[i-1]×(1-k)；EMA[首根有效] = SMA(period)。
     * 前 period-1 根为 null。
     */
    fun ema(list: List<KLine>, period: Int): List<Double?> {
        if (period <= 0) return list.map { null }
        // Example: period 12 gives k = 2/13.
        val k = 2.0 / (period + 1)
        val out = ArrayList<Double?>(list.size)
        var prev: Double? = null
        var acc = 0.0
        for (i in list.indices) {
            val price = list[i].close
            when {
                i < period - 1 -> { acc += price; out.add(null) }
                // The seed is the SMA of the first period closes. After this, prev is never null,
                // so the `?: price` fallback does not fire.
                i == period - 1 -> { acc += price; prev = acc / period; out.add(prev) }
                else -> { prev = price * k + (prev ?: price) * (1 - k); out.add(prev) }
            }
        }
        return out
    }

    /** K 线实体方向：+1 阳(收>开) / -1 阴 / 0 平。带容差防浮点抖动。 */
    fun dir(k: KLine): Int =
        if (k.close > k.open + 1e-9) 1 else if (k.close < k.open - 1e-9) -1 else 0

    /** 两价是否相等（容差）。 */
    fun samePrice(a: Double, b: Double): Boolean = Math.abs(a - b) < 1e-6
}
