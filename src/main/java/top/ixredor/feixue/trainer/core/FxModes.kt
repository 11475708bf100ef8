/*
 * Defines the fixed catalogue of training modes as an ordered list of eight FxMode entries. Each
 * entry pairs an id with display text, a bar count, market and family labels, an accent colour and
 * optional flags. Lookups go through byId, which scans this list, so list order matters: the first
 * entry also serves as the fallback for any unknown id.
 */
package top.ixredor.feixue.trainer.core

object FxModes {
    /**
     * Entries leave out parameters they keep at FxMode defaults. Futures stays listed with enabled
     * = false and leverage 5.0, limitup alone offers barOptions 50/150/250 and fillProb 0.7, and
     * cbond alone sets t0.
     */
    val all = listOf(
        FxMode(
            id = "blind",
            name = "双盲训练",
            sub = "未知时间未知标的",
            desc = "从本地 A 股历史行情里随机截一段，训练前不显示时间与标的，共 150 根日K线。",
            bars = 150,
            emoji = "🎭",
            accent = 0xFF4FB8FF,
            market = "A股",
            family = "A股"
        ),
        FxMode(
            id = "limitup",
            name = "涨停训练",
            sub = "涨停后 50 个交易日",
            desc = "自动寻找本地行情中的连板位置，从涨停次日起开始训练；封板未炸开时买入可能不成交。",
            bars = 50,
            barOptions = listOf(50, 150, 250),
            market = "A股",
            family = "A股",
            vip = true,
            fillProb = 0.7,
            emoji = "📈",
            accent = 0xFFF2C14E
        ),
        FxMode(
            id = "index",
            name = "指数训练",
            sub = "未知时间未知指数",
            desc = "从本地已下载的指数行情里随机截一段，共 150 根日K线，训练大盘节奏感。",
            bars = 150,
            emoji = "📊",
            accent = 0xFF9B6BEC,
            market = "A股指数",
            family = "指数"
        ),
        FxMode(
            id = "futures",
            name = "期货训练",
            sub = "随机品种连续合约",
            desc = "需要期货连续合约数据源，当前版本尚未接入。",
            bars = 50,
            market = "国内期货",
            family = "期货",
            enabled = false,
            leverage = 5.0,
            emoji = "🛢️",
            accent = 0xFFD9843C
        ),
        FxMode(
            id = "hk",
            name = "港股训练",
            sub = "香港市场双盲训练",
            desc = "从本地已下载的港股行情里随机截一段，共 150 根日K线。",
            bars = 150,
            emoji = "🇭🇰",
            accent = 0xFFEF4B4F,
            market = "港股",
            family = "港股"
        ),
        FxMode(
            id = "us",
            name = "美股训练",
            sub = "美国市场双盲训练",
            desc = "从本地已下载的美股行情里随机截一段，共 150 根日K；先在「行情数据管理」下载美股标的。",
            bars = 150,
            emoji = "🇺🇸",
            accent = 0xFF12B76A,
            market = "美股",
            family = "美股"
        ),
        FxMode(
            id = "cbond",
            name = "可转债训练",
            sub = "随机可转债双盲训练",
            desc = "从本地已下载的可转债里随机挑一只，50 根日K线，T+0 可当日回转。",
            bars = 50,
            emoji = "📄",
            accent = 0xFF8A5CF0,
            market = "可转债",
            family = "可转债",
            vip = true,
            t0 = true
        ),
        FxMode(
            id = "etf",
            name = "ETF训练",
            sub = "随机场内 ETF 双盲训练",
            desc = "从本地已下载的场内 ETF 里随机挑一只，共 150 根日K线。",
            bars = 150,
            emoji = "🧺",
            accent = 0xFF22A9A0,
            market = "ETF",
            family = "ETF",
            vip = true
        )
    )

    /**
     * Linear search by exact id. An unknown or empty id returns the first entry, blind, so callers
     * never get null. enabled is not checked, so futures is still returned when asked for.
     */
    fun byId(id: String): FxMode = all.firstOrNull { it.id == id } ?: all.first()
}
