/*
 * Caches daily candlestick rows fetched through TencentApi in a local SQLite database and reads
 * them back. collect normalizes the code, fetches rows for a window ending today, writes them to
 * klines in one transaction, then upserts the name into stocks. collectSamples runs collect over
 * SAMPLE_CODES one at a time. klines and cachedStocks read from the same handle, and remove and
 * clear delete from both tables, with codes passed through TencentApi.fullCode so stored keys and
 * lookups match.
 */
package top.ixredor.feixue.trainer.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.Calendar

class StockRepository(ctx: Context) {

    /**
     * Opened once at construction and shared by every method here.
     */
    private val db: SQLiteDatabase = KlineDb(ctx).writableDatabase

    /* ----------------------------- 日期工具 ----------------------------- */

    private fun yearsAgo(years: Int): String {
        // Calendar.add clamps the day when the target year lacks it, so Feb 29 becomes Feb 28.
        val cal = Calendar.getInstance().apply { add(Calendar.YEAR, -years) }
        return ymd(cal)
    }

    private fun today(): String = ymd(Calendar.getInstance())

    /**
     * Calendar months are zero-based, hence the +1. Zero-padding makes the strings sort in date
     * order, which the date>=, date<= and ORDER BY clauses in klines rely on.
     */
    private fun ymd(c: Calendar): String =
        "%04d-%02d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))

    /* ----------------------------- 采集 ----------------------------- */

    sealed class CollectResult {
        data class Success(val name: String, val count: Int) : CollectResult()
        data class Fail(val msg: String) : CollectResult()
    }

    /**
     * 采集：拉取最近 [years] 年日 K，写库并返回结果（含股票名/条数/失败原因）。
     */
    suspend fun collect(code: String, years: Int = 2): CollectResult {
        // Shadows the parameter so fetching, storage and the stocks row all use the normalized
        // code.
        val code = TencentApi.fullCode(code)
        val start = yearsAgo(years)
        val end = today()

        // Only codes starting with "us" use the US fetcher; every other prefix goes to fetchKline.
        val rows = if (code.startsWith("us")) TencentApi.fetchUsKline(code, start, end)
            else TencentApi.fetchKline(code, start, end)
        // An empty fetch writes nothing, so rows cached earlier stay as they were.
        if (rows.isEmpty()) return CollectResult.Fail("\u672a\u83b7\u53d6\u5230\u884c\u60c5\uff0c\u8bf7\u68c0\u67e5\u4ee3\u7801\uff08\u5982 600000 / 000001 / usAAPL\uff09")

        // A null quote falls back to the code as the display name.
        val name = TencentApi.fetchQuote(code)?.first ?: code
        // Rows are saved before the stock entry, so an exception there leaves no new stocks row.
        saveKlines(code, rows)
        saveStock(code, name)
        return CollectResult.Success(name, rows.size)
    }

    /** 一键采集全部常用样本。回调每支股票的采集结果。 */
    suspend fun collectSamples(years: Int = 3, onEach: (String, CollectResult) -> Unit) {
        for (code in SAMPLE_CODES) {
            // Each collect is awaited before the next starts, and onEach is called for failures as
            // well as successes.
            val r = collect(code, years)
            onEach(code, r)
        }
    }

    private fun saveKlines(code: String, rows: List<KLine>) {
        // All rows commit together. If the loop throws, endTransaction runs without
        // setTransactionSuccessful and everything rolls back.
        db.beginTransaction()
        try {
            for (k in rows) {
                val cv = ContentValues().apply {
                    put("code", code); put("date", k.date)
                    put("open", k.open); put("close", k.close)
                    put("high", k.high); put("low", k.low); put("volume", k.volume)
                }
                // With CONFLICT_REPLACE, a row that collides with an existing one on a uniqueness
                // constraint replaces it, so re-collecting an overlapping range refreshes it
                // instead of failing.
                db.insertWithOnConflict("klines", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun saveStock(code: String, name: String) {
        val cv = ContentValues().apply { put("code", code); put("name", name) }
        // The same replace rule means re-collecting updates the stored name.
        db.insertWithOnConflict("stocks", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /* ----------------------------- 读取 ----------------------------- */

    /** 读取指定股票、指定时间范围的 K 线（start/end 为 YYYY-MM-DD，可空）。 */
    fun klines(code: String, start: String = "", end: String = ""): List<KLine> {
        val code = TencentApi.fullCode(code)
        val sql = StringBuilder("SELECT date,open,close,high,low,volume FROM klines WHERE code=?")
        val args = mutableListOf(code)
        // An empty bound adds no condition, so omitting both returns the whole cached history in
        // ascending order.
        if (start.isNotEmpty()) { sql.append(" AND date>=?"); args.add(start) }
        if (end.isNotEmpty()) { sql.append(" AND date<=?"); args.add(end) }
        sql.append(" ORDER BY date ASC")
        // use closes the cursor, and the count presizes the list.
        return db.rawQuery(sql.toString(), args.toTypedArray()).use { c ->
            ArrayList<KLine>(c.count).also { out ->
                while (c.moveToNext()) {
                    // Indexes follow the SELECT column order and feed KLine positionally.
                    out.add(KLine(c.getString(0), c.getDouble(1), c.getDouble(2), c.getDouble(3), c.getDouble(4), c.getDouble(5)))
                }
            }
        }
    }

    /** 已缓存的股票列表：(code, name, 条数, 起始日期, 结束日期)。 */
    fun cachedStocks(): List<CachedStock> {
        val out = mutableListOf<CachedStock>()
        // LEFT JOIN keeps stocks with no klines: the count is 0, and the null MIN/MAX become "".
        db.rawQuery(
            "SELECT s.code, s.name, COUNT(k.date), MIN(k.date), MAX(k.date) " +
                    "FROM stocks s LEFT JOIN klines k ON s.code=k.code GROUP BY s.code, s.name ORDER BY s.code",
            null
        ).use { c ->
            while (c.moveToNext()) {
                // A null name falls back to the code.
                out.add(CachedStock(c.getString(0), c.getString(1) ?: c.getString(0),
                    c.getInt(2), c.getString(3) ?: "", c.getString(4) ?: ""))
            }
        }
        return out
    }

    data class CachedStock(val code: String, val name: String, val count: Int, val from: String, val to: String)

    /** 删除一只股票及其全部行情。 */
    fun remove(code: String) {
        val code = TencentApi.fullCode(code)
        /**
         * These two deletes run outside a transaction, so a failure between them can leave a
         * stocks row without klines.
         */
        db.delete("klines", "code=?", arrayOf(code))
        db.delete("stocks", "code=?", arrayOf(code))
    }

    /** 清空全部缓存。 */
    fun clear() {
        db.delete("klines", null, null)
        db.delete("stocks", null, null)
    }

    /**
     * The sample list mixes bare and prefixed codes and depends on collect normalizing each one.
     */
    companion object {
        /** 常用样本股票（可一键采集），覆盖沪市/深市/科创/创业/港股/美股与指数基金。 */
        val SAMPLE_CODES = listOf(
            "600519", // 贵州茅台
            "000001", // 平安银行
            "300750", // 宁德时代
            "601318", // 中国平安
            "600036", // 招商银行
            "000858", // 五粮液
            "002594", // 比亚迪
            "600030", // 中信证券
            "601899", // 紫金矿业
            "300059", // 东方财富
            "688981", // 中芯国际（科创板）
            "002415", // 海康威视
            "600900", // 长江电力
            "000333", // 美的集团
            "601012", // 隆基绿能
            "sh000001", // 上证指数
            "sz399001", // 深证成指
            "sz399006", // 创业板指
            "sh000688", // 科创50
            "sh510300", // 沪深300 ETF
            "sh113050", // 南银转债（可转债）
            "hk00700", // 腾讯控股（港股）
            "usAAPL",  // 苹果（美股）
            "usNVDA",  // 英伟达
            "usMSFT",  // 微软
            "usTSLA",  // 特斯拉
            "usGOOG"   // 谷歌
        )
    }
}
