/*
 * Defines seven player levels ordered by snow-coin balance, each carrying display text and three
 * theme colors. The level-dialog properties are derived from title and lv. The companion's `of`
 * maps a balance to a level by checking thresholds from the top down.
 */
package top.ixredor.feixue.trainer.data

import androidx.compose.ui.graphics.Color

/**
 * 玩家等级体系，按雪花币划分。
 */
enum class RankLevel(
    val lv: Int,
    val title: String,
    val rangeText: String,
    val desc: String,
    /** 主色 */
    val main: Color,
    /** 暗色 */
    val dark: Color,
    /** 高光色 */
    val gem: Color,
) {
    /**
     * Lowest tier and the fallback in `of` for any balance under 1e3, including zero, negatives
     * and NaN, since every comparison with NaN is false.
     */
    SNOW_NOVICE(
        lv = 1, title = "初雪散人", rangeText = "雪花币 < 1000",
        desc = "雪花币低于 5 千即进入破产，训练暂停。可购买雪花重置卡恢复，或开通飞雪超级会员自动重置。",
        main = Color(0xFF6B7A90), dark = Color(0xFF2A3346), gem = Color(0xFFAEC2D8),
    ),
    THIN_SNOW(
        lv = 2, title = "薄雪小散", rangeText = "1千 ≤ 雪花币 < 1万",
        desc = "雪花币在 1 千到 1 万之间，尚在亏损区间。稳住心态，先把本金练回来。",
        main = Color(0xFF7FB3D5), dark = Color(0xFF2C4A63), gem = Color(0xFFCFE8F7),
    ),
    SNOW_WALKER(
        lv = 3, title = "踏雪行者", rangeText = "1万 ≤ 雪花币 < 10万",
        desc = "雪花币在 1 万到 10 万之间，已经站稳脚跟，开始有了属于自己的节奏。",
        main = Color(0xFF9FB8CC), dark = Color(0xFF38495C), gem = Color(0xFFEAF2F8),
    ),
    SNOW_BREAKER(
        lv = 4, title = "破雪先锋", rangeText = "10万 ≤ 雪花币 < 100万",
        desc = "雪花币在 10 万到 100 万之间，收益已过十倍，出手日渐凌厉。",
        main = Color(0xFF4FB8FF), dark = Color(0xFF0E3F6B), gem = Color(0xFFBFE6FF),
    ),
    PROUD_CAPITAL(
        lv = 5, title = "傲雪游资", rangeText = "100万 ≤ 雪花币 < 1000万",
        desc = "雪花币在 100 万到 1000 万之间，收益已过百倍，是场中令人侧目的存在。",
        main = Color(0xFF5C7CE0), dark = Color(0xFF1E2A6B), gem = Color(0xFFC7D4FF),
    ),
    BLIZZARD_TITAN(
        lv = 6, title = "暴雪巨鳄", rangeText = "1000万 ≤ 雪花币 < 1亿",
        desc = "雪花币在 1000 万到 1 亿之间，收益已过千倍，一举一动都能搅动风云。",
        main = Color(0xFF8A5CF0), dark = Color(0xFF2A1560), gem = Color(0xFFDCC9FF),
    ),
    /**
     * Open-ended top tier. rangeText is display text only; `of` holds its own numeric bounds, so
     * changing a range means editing both.
     */
    SNOW_PEAK(
        lv = 7, title = "雪巅宗师", rangeText = "雪花币 ≥ 1亿",
        desc = "雪花币突破 1 亿，登顶雪巅。万里雪飘，唯你独尊。",
        main = Color(0xFFC9DCEC), dark = Color(0xFF3A4A66), gem = Color(0xFFFFF3C4),
    );

    /** 等级弹窗的曲名：即等级名。 */
    val songName: String get() = title
    /** 难度星数，随等级递增。 */
    val stars: Int get() = lv
    /** 等级弹窗的指导老师与头衔。 */
    val coach: String get() = "飞雪教练"
    val coachTitle: String get() = "$title · 训练指导"

    companion object {
        /** 依雪花币返回等级 */
        fun of(snowCoin: Double): RankLevel = when {
            // Checks run from the highest bound down and the first match wins, so the order must
            // stay descending, or lower checks would catch larger balances. Each bound is
            // inclusive: 1e4 gives SNOW_WALKER, while 9999.99 gives THIN_SNOW.
            snowCoin >= 1e8 -> SNOW_PEAK
            snowCoin >= 1e7 -> BLIZZARD_TITAN
            snowCoin >= 1e6 -> PROUD_CAPITAL
            snowCoin >= 1e5 -> SNOW_BREAKER
            snowCoin >= 1e4 -> SNOW_WALKER
            snowCoin >= 1e3 -> THIN_SNOW
            else -> SNOW_NOVICE
        }
    }
}
