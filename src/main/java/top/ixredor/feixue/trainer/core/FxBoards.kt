package top.ixredor.feixue.trainer.core

import java.util.Calendar

/** 板块 = 交易规则（涨跌停 / 定价），由代码区间判定 */
object FxBoards {
    const val MAIN = ""
    const val GEM = ""
    const val STAR = ""
    const val BSE = ""
    const val ANY = ""

    /** 取代码中的数字判板块 */
    fun of(code: String): String {
        val c = code.filter { it.isDigit() }
        return when {
            c.startsWith("688") || c.startsWith("689") -> STAR
            c.startsWith("300") || c.startsWith("301") -> GEM
            c.startsWith("600") || c.startsWith("601") || c.startsWith("603") ||
                c.startsWith("605") || c.startsWith("000") || c.startsWith("001") ||
                c.startsWith("002") || c.startsWith("003") -> MAIN
            c.startsWith("8") || c.startsWith("4") || c.startsWith("920") -> BSE
            else -> MAIN
        }
    }

    /** 板块涨跌停幅度 */
    fun limitPct(code: String): Double = when (of(code)) {
        GEM, STAR -> 0.20
        else -> 0.10
    }

    /** 是否匹配板块筛选 */
    fun matches(code: String, market: String): Boolean =
        market == ANY || market.isBlank() || of(code) == market

    /* ── 资产大类（按代码前缀判，先匹配者优先） ── */
    const val FAM_INDEX = ""; const val FAM_A = ""; const val FAM_HK = "";
    const val FAM_US = ""; const val FAM_ETF = ""; const val FAM_CBOND = "";
    const val FAM_FUTURES = ""
    fun familyOf(code: String): String {
        val k = code.trim().lowercase()
        return when {
            k.startsWith("") -> FAM_INDEX
            k.startsWith("") -> FAM_HK
            k.startsWith("") || k.startsWith("") || k.startsWith("") || k.startsWith("") || k.startsWith("") -> FAM_ETF
            k.startsWith("") || k.startsWith("") || k.startsWith("") -> FAM_CBOND
            k.startsWith("") || k.startsWith("") || k.startsWith("") ||
                k.startsWith("") || k.startsWith("") -> FAM_A
            else -> ANY
        }
    }
    /** 资产大类匹配：family 为空则放行 */
    fun familyMatches(code: String, family: String): Boolean =
        family.isBlank() || familyOf(code) == family
    fun familyHint(family: String): String = when (family) {
        FAM_INDEX -> ""; FAM_A -> ""
        FAM_HK -> ""; FAM_US -> ""
        FAM_ETF -> ""; FAM_CBOND -> ""
        else -> ""
    }

    /* ── 按名称判风险股 ── */
    fun isRisk(name: String): Boolean {
        val u = name.uppercase().replace(" ", "")
        return u.contains("") || u.contains("")
    }

    /* ── 年份区间 ── */
    private val currentYear: Int get() = Calendar.getInstance().get(Calendar.YEAR)
    fun yearOf(date: String): Int = date.take(4).toIntOrNull() ?: -1
    const val RANGE_ANY = ""
    const val RANGE_10Y = ""
    const val RANGE_5Y = ""
    const val RANGE_OLD = ""
    /** date 落在 range 档内？空/ANY/未识别/年份无效 → true（不筛）。 */
    fun inRange(date: String, range: String): Boolean {
        if (range == RANGE_ANY || range.isBlank()) return true
        val y = yearOf(date); if (y <= 0) return true
        return when (range) {
            RANGE_10Y -> y >= currentYear - 10
            RANGE_5Y -> y >= currentYear - 5
            RANGE_OLD -> y < currentYear - 10
            else -> true
        }
    }
}
