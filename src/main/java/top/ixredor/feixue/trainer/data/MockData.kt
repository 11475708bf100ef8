/*
 * Holds fixed demo content: market names, wealth boards for four periods, PK rooms, a PK ladder,
 * five PK tiers and rule and greeting texts. All lists are built once, the first time the object
 * is touched, and are read-only afterwards. The month board is derived from the season board, and
 * rankOf picks one of the four boards by period index. Because the shuffle uses a fixed seed, the
 * month order is the same on every run.
 */
package top.ixredor.feixue.trainer.data

import java.util.Random

// ===================== 模拟数据 =====================
object MockData {
    val markets = listOf("A股股票", "A股指数", "港股市场", "美股市场", "国内期货")

    /**
     * Ranks are set by hand, and wealth is preformatted display text rather than a number. This
     * list also feeds monthRank, so any edit here changes the month board as well.
     */
    val seasonRank = listOf(
        RankEntry(1, "雪落无声", "122,282.38", true, "×210", "×1"),
        RankEntry(2, "北风卷地", "34,583.12", true, "×268"),
        RankEntry(3, "千山暮雪", "62,218,490.43", true, "×153", "×1"),
        RankEntry(4, "独钓寒江", "10,000", false, "×153", "×1"),
        RankEntry(5, "冰川之上", "10,000", false, "×129", "×1", 1),
        RankEntry(6, "破冰前行", "17,746.89", false, "×129", "×1", 1),
        RankEntry(7, "初雪之人", "10,000", false, "×123"),
        RankEntry(8, "踏雪寻梅", "8,420.55", false, "×118", "×2"),
        RankEntry(9, "霜降未至", "6,201.00", false, "×96"),
        RankEntry(10, "一夜白头", "1,050.00", false, "×88", "×3")
    )

    // 月榜：季榜逐项按位置标注涨跌，再用固定种子打乱后重排名次
    val monthRank = seasonRank
        .mapIndexed { i, r ->
            r.copy(
                rank = i + 1,
                wealth = r.wealth,
                delta = when (i % 3) {
                    // Indices 0, 3, 6 and 9 get a delta of 1. For example, the fourth season entry
                    // (i = 3) is marked up.
                    0 -> 1
                    // Indices 1, 4 and 7 get −1, and indices 2, 5 and 8 get null. This replaces
                    // any delta the season entry had: season entries 5 and 6 carry 1 but end up
                    // with −1 and null.
                    1 -> -1
                    else -> null
                }
            )
        }
        .shuffled(Random(7L))
        .mapIndexed { i, r ->
            r.copy(rank = i + 1, name = r.name)
        }

    // 周榜
    val weekRank = listOf(
        RankEntry(1, "北风卷地", "88,120.00", true, "×42", "×1"),
        RankEntry(2, "雪落无声", "51,300.10", true, "×38"),
        RankEntry(3, "破冰前行", "26,880.00", false, "×30", "×1"),
        RankEntry(4, "初雪之人", "19,400.00", false, "×25"),
        RankEntry(5, "踏雪寻梅", "12,000.00", false, "×19")
    )

    // 日榜
    val dayRank = listOf(
        RankEntry(1, "千山暮雪", "32,000.00", true, "×8"),
        RankEntry(2, "雪落无声", "21,500.00", true, "×6", "×1"),
        RankEntry(3, "冰川之上", "15,000.00", false, "×5")
    )

    /**
     * Tier names and base scores repeat the values in pkTiers, and nothing links the two lists.
     * Changing a tier therefore means editing both.
     */
    val pkRooms = listOf(
        PkRoom("K407", "新手场", 1000, "雪夜小灶", 1, 2, "匹配中"),
        PkRoom("U920", "新手场", 1000, "来切磋一下", 2, 2, "进行中"),
        PkRoom("M233", "中手场", 5000, "雪线以上", 1, 3, "匹配中"),
        PkRoom("A118", "高手场", 10000, "风雪夜归人", 3, 5, "匹配中"),
        PkRoom("Q552", "游资场", 50000, "独钓寒江雪", 2, 4, "进行中"),
        PkRoom("Z806", "股神场", 100000, "雪巅问道", 1, 2, "匹配中")
    )

    // PK 段位榜
    val pkRanks = listOf(
        PkRankEntry(1, "雪巅盟主·北风", "雪巅盟主", 9, "78.20%"),
        PkRankEntry(2, "千山暮雪", "雪域宗师", 8, "71.40%"),
        PkRankEntry(3, "独钓寒江", "雪域宗师", 7, "68.00%"),
        PkRankEntry(4, "傲雪凌霜", "傲雪高人", 6, "62.50%"),
        PkRankEntry(5, "破冰前行", "傲雪高人", 5, "59.10%"),
        PkRankEntry(6, "踏雪寻梅", "踏雪猎人", 4, "55.30%"),
        PkRankEntry(7, "初雪之人", "初雪新秀", 2, "48.00%")
    )

    // PK 五档场次：名称、底分与说明
    val pkTiers: List<Triple<String, Int, String>> = listOf(
        Triple("新手场", 1000, "底分 1,000 · 胜+1,000 / 负−1,000 雪花币"),
        Triple("中手场", 5000, "底分 5,000 · 胜+5,000 / 负−5,000 雪花币"),
        Triple("高手场", 10000, "底分 10,000 · 胜+10,000 / 负−10,000 雪花币"),
        Triple("游资场", 50000, "底分 50,000 · 胜+50,000 / 负−50,000 雪花币"),
        Triple("股神场", 100000, "底分 100,000 · 胜+100,000 / 负−100,000 雪花币")
    )

    val rankRules = listOf(
        "训练收益榜·季榜：按当前雪花币总量排名，币多者在前（实时在线数据）。",
        "训练收益榜·日榜：按当日「训练 + PK」的净盈亏排名，赚得多者在前，亏损排在后面。",
        "试错英雄榜：先比「破产次数 − 暴富次数」，多者在前；相同则比雪花币，少者在前。",
        "季榜数据每季度重置，让新加入的训练者也拥有公平的起点；日榜每日零点重新计算。"
    )

    /**
     * Period 0 returns the season board, 1 the month board and 2 the week board. Any other value,
     * including negative ones, returns the day board.
     */
    fun rankOf(period: Int): List<RankEntry> = when (period) {
        0 -> seasonRank
        1 -> monthRank
        2 -> weekRank
        else -> dayRank
    }

    val fireworksWords = listOf(
        "顺风顺水", "今天看好",
        "不服来PK", "雪落有声", "稳中求进", "静待花开"
    )

}
