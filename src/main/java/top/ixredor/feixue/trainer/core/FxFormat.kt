/*
 * Turns timestamps, date strings, numbers and ratios into display text. Date helpers build a new
 * SimpleDateFormat on each call through fmt and use the device's default time zone. Number helpers
 * format with Locale.US, so the decimal point and thousands separator do not change with the
 * device language. Ratios come in as fractions and are multiplied by 100 first. Some helpers build
 * on others: pct on signed, pctPlain and brief on dec, and vol on brief.
 */
package top.ixredor.feixue.trainer.core

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/** 统一的数字 / 日期显示格式。比例值（0.12 = 12%）一律以小数传入。 */
object FxFormat {
    /**
     * Each call gets its own formatter, so no SimpleDateFormat instance is shared between calls.
     */
    private fun fmt(pattern: String) = SimpleDateFormat(pattern, Locale.CHINA)

    /** 今天，yyyy-MM-dd。 */
    fun today(): String = dayOf(System.currentTimeMillis())

    /** 时间戳所在日，yyyy-MM-dd。 */
    fun dayOf(millis: Long): String = fmt("yyyy-MM-dd").format(Date(millis))

    /** 时间戳 → MM-dd HH:mm。 */
    fun shortTime(millis: Long): String = fmt("MM-dd HH:mm").format(Date(millis))

    /** 记录 id（创建时的时间戳）→ yy/MM/dd HH:mm。 */
    fun stamp(millis: Long): String = fmt("yy/MM/dd HH:mm").format(Date(millis))

    /** 20240105 或 2024-01-05 → 2024-01-05。 */
    fun fullDate(date: String): String =
        if (date.length == 8 && date.all { it.isDigit() }) "${date.take(4)}-${date.substring(4, 6)}-${date.takeLast(2)}" else date

    /** 日期 → MM-dd 周X；无法解析时原样返回。 */
    fun dayAndWeek(date: String): String {
        // fullDate first turns an eight-digit date such as 20240105 into 2024-01-05. If parsing
        // still fails, runCatching gives null and the input comes back unchanged.
        val d = runCatching { fmt("yyyy-MM-dd").parse(fullDate(date)) }.getOrNull() ?: return date
        val week = Calendar.getInstance().apply { time = d }.get(Calendar.DAY_OF_WEEK)
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. So week - 1 picks index 0..6 of
        // the seven-character string, which starts with Sunday.
        return fmt("MM-dd").format(d) + " 周" + "日一二三四五六"[week - 1]
    }

    /** 固定小数位。 */
    fun dec(v: Double, digits: Int = 2): String = String.format(Locale.US, "%.${digits}f", v)

    /** 整数千分位：12345.6 → 12,346。 */
    fun num(v: Double): String = String.format(Locale.US, "%,.0f", v)

    /** 金额：千分位两位小数。 */
    fun money(v: Double): String = String.format(Locale.US, "%,.2f", v)

    /** 带符号：+1,234 / -56。 */
    fun signed(v: Double, digits: Int = 0): String =
        (if (v >= 0) "+" else "-") + String.format(Locale.US, "%,.${digits}f", abs(v))

    /** 带符号百分比：0.1234 → +12.34%。 */
    fun pct(ratio: Double, digits: Int = 2): String = signed(ratio * 100, digits) + "%"

    /** 不带符号百分比：0.5 → 50.0%。 */
    fun pctPlain(ratio: Double, digits: Int = 1): String = dec(ratio * 100, digits) + "%"

    /** 简写：≥1亿 → x.xx亿，≥1万 → x.xx万，其余两位小数。 */
    fun brief(v: Double): String = when {
        // The threshold uses abs but the sign is kept, so -250000000.0 gives -2.50亿 and 15000.0
        // gives 1.50万.
        abs(v) >= 1e8 -> dec(v / 1e8) + "亿"
        abs(v) >= 1e4 -> dec(v / 1e4) + "万"
        else -> dec(v)
    }

    /** 成交量简写（整数部分不带小数）。 */
    fun vol(v: Double): String = if (abs(v) >= 1e4) brief(v) else dec(v, 0)

    /** 平均持仓时长（交易日）。 */
    fun holdings(days: Int): String = "${days}天"

    /** 秒 → x时x分 / x分x秒 / x秒。 */
    fun duration(sec: Int): String = when {
        // Integer division drops the smaller unit. For example, 3725 seconds gives 1时2分 and its 5
        // seconds are not shown, while 125 gives 2分5秒.
        sec >= 3600 -> "${sec / 3600}时${sec % 3600 / 60}分"
        sec >= 60 -> "${sec / 60}分${sec % 60}秒"
        else -> "${sec}秒"
    }

    /** 去掉市场前缀：sh600519 → 600519，usAAPL → AAPL。 */
    fun plainCode(code: String): String = code.removePrefix("sh").removePrefix("sz").removePrefix("bj")
        .removePrefix("hk").removePrefix("us")
}
