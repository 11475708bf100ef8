/*
 * Classifies security codes by prefix into trading boards and asset families, and gives board
 * price limits and filter checks. Helpers also flag risk-named stocks and test dates against year
 * ranges. Every filter treats an empty or "不限" choice as a match.
 */
package top.ixredor.feixue.trainer.core

import java.util.Calendar

/** 板块 = 交易规则（涨跌停 / 定价），由代码区间判定 */
object FxBoards {
    const val MAIN = "主板"
    const val GEM = "创业板"
    const val STAR = "科创板"
    const val BSE = "北交所"
    const val ANY = "不限"

    /** 取代码中的数字判板块 */
    fun of(code: String): String {
        // Non-digits are stripped first, so "sh688001" becomes "688001" and maps to STAR.
        val c = code.filter { it.isDigit() }
        return when {
            c.startsWith("688") || c.startsWith("689") -> STAR
            c.startsWith("300") || c.startsWith("301") -> GEM
            c.startsWith("600") || c.startsWith("601") || c.startsWith("603") ||
                c.startsWith("605") || c.startsWith("000") || c.startsWith("001") ||
                c.startsWith("002") || c.startsWith("003") -> MAIN
            // Checked only after the main-board prefixes; any other code falls back to MAIN.
            c.startsWith("8") || c.startsWith("4") || c.startsWith("920") -> BSE
            else -> MAIN
        }
    }

    /** 板块涨跌停幅度 */
    fun limitPct(code: String): Double = when (of(code)) {
        // For example "300750" maps to GEM, giving 0.20.
        GEM, STAR -> 0.20
        BSE -> 0.30
        else -> 0.10
    }

    /** 是否匹配板块筛选 */
    fun matches(code: String, market: String): Boolean =
        market == ANY || market.isBlank() || of(code) == market

    /* ── 资产大类（按代码前缀判，先匹配者优先） ── */
    const val FAM_INDEX = "指数"; const val FAM_A = "A股"; const val FAM_HK = "港股";
    const val FAM_US = "美股"; const val FAM_ETF = "ETF"; const val FAM_CBOND = "可转债";
    const val FAM_FUTURES = "期货"
    fun familyOf(code: String): String {
        // Trimmed and lowercased, so "HK00700" still maps to FAM_HK.
        val k = code.trim().lowercase()
        return when {
            // Order matters: "sh000001" must hit the index rule before the broader "sh" rules, and
            // unmatched codes return ANY.
            k.startsWith("sh000") || k.startsWith("sz399") -> FAM_INDEX
            k.startsWith("hk") -> FAM_HK
            k.startsWith("us") -> FAM_US
            k.startsWith("sh51") || k.startsWith("sh52") || k.startsWith("sh56") || k.startsWith("sh58") || k.startsWith("sz15") -> FAM_ETF
            k.startsWith("sh110") || k.startsWith("sh113") || k.startsWith("sz12") -> FAM_CBOND
            k.startsWith("sh6") || k.startsWith("sz0") || k.startsWith("sz3") ||
                k.startsWith("bj") || k.startsWith("sh9") -> FAM_A
            else -> ANY
        }
    }
    /** 资产大类匹配：family 为空则放行 */
    fun familyMatches(code: String, family: String): Boolean =
        family.isBlank() || familyOf(code) == family
    fun familyHint(family: String): String = when (family) {
        FAM_INDEX -> "本地暂无指数行情，请先在「我的 · 行情数据」下载指数（如 sh000001）"; FAM_A -> "本地暂无 A 股行情，请先在「我的 · 行情数据」下载股票"
        FAM_HK -> "本地暂无港股行情，请先下载港股（如 hk00700）"; FAM_US -> "本地暂无美股行情，请先下载美股（如 usAAPL）"
        FAM_ETF -> "本地暂无 ETF 行情，请先下载场内 ETF（如 sh510300）"; FAM_CBOND -> "本地暂无可转债行情，请先下载可转债（如 sh113050）"
        else -> "本地暂无行情数据，请先在「我的 · 行情数据」下载"
    }

    /* ── 按名称判风险股 ── */
    fun isRisk(name: String): Boolean {
        // Spaces are removed and case is folded, so "*st 某" matches on "ST".
        val u = name.uppercase().replace(" ", "")
        return u.contains("ST") || u.contains("退")
    }

    /* ── 年份区间 ── */
    private val currentYear: Int get() = Calendar.getInstance().get(Calendar.YEAR)
    /**
     * Reads the first four characters as the year, or -1 when they are not numeric.
     */
    fun yearOf(date: String): Int = date.take(4).toIntOrNull() ?: -1
    const val RANGE_ANY = "不限"
    const val RANGE_10Y = "最近10年"
    const val RANGE_5Y = "最近5年"
    const val RANGE_OLD = "10年前"
    /** date 落在 range 档内？空/ANY/未识别/年份无效 → true（不筛）。 */
    fun inRange(date: String, range: String): Boolean {
        if (range == RANGE_ANY || range.isBlank()) return true
        // A missing or unparsable year passes every range.
        val y = yearOf(date); if (y <= 0) return true
        return when (range) {
            // With current year Y, RANGE_10Y keeps years ≥ Y−10, and RANGE_OLD keeps years < Y−10.
            RANGE_10Y -> y >= currentYear - 10
            RANGE_5Y -> y >= currentYear - 5
            RANGE_OLD -> y < currentYear - 10
            else -> true
        }
    }
}
