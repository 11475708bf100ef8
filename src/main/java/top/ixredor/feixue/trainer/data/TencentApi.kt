/*
 * Turns user-typed stock codes into prefixed codes and fetches daily candles and live quotes for
 * them over HTTP. Callers first normalise input with fullCode; the prefix it adds then picks the
 * endpoint: fetchUsKline and the "us" branch of fetchQuote call the Sina hosts, while fetchKline
 * and the other quote branch call the gtimg hosts. Every fetcher runs on Dispatchers.IO, shares
 * one OkHttpClient, and turns any network or parse failure into an empty list or null instead of
 * throwing.
 */
package top.ixredor.feixue.trainer.data

import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object TencentApi {

    /**
     * One client, built once, serves all three fetchers, so its 10 s connect and 20 s read
     * timeouts apply to every request.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * 规整代码 (trim 后转小写):
     *   - 已带前缀直接返回
     *   - 4~5 位纯数字: 左补 0 凑 5 位
     *   - 纯字母: 转大写
     *   - 其余: 取数字部分最后 6 位左补 0, 按首位加前缀
     */
    fun fullCode(code: String): String {
        // Lowercasing first makes the prefix checks case-insensitive. Input such as "SH600519"
        // comes back as "sh600519".
        val c = code.trim().lowercase()
        if (c.startsWith("sh") || c.startsWith("sz") || c.startsWith("bj")
            || c.startsWith("hk") || c.startsWith("us")
        ) {
            // Any input already starting with one of these prefixes is returned unchecked, so
            // "usxyz" stays "usxyz".
            return c
        }
        if (c.length in 4..5 && c.all { it.isDigit() }) {
            // "0700" becomes "hk00700". A 6-digit code skips this branch and goes to the fallback.
            return "hk" + c.padStart(5, '0')
        }
        if (c.isNotEmpty() && c.all { it.isLetter() }) {
            // " aapl " becomes "usAAPL".
            return "us" + c.uppercase()
        }
        // This keeps the last six digits and left-pads with zeros. "1234567" gives "234567",
        // "600519" gives "sh600519", and empty input gives "000000", hence "sz000000".
        val digits = c.filter(Char::isDigit).takeLast(6).padStart(6, '0')
        return when (digits.first()) {
            '0', '2', '3' -> "sz" + digits
            '4', '8' -> "bj" + digits
            '5', '6', '9' -> "sh" + digits
            else -> "sz" + digits
        }
    }

    /** 日线, 返回按日期升序的列表. 网络异常 / 无数据返回空列表. */
    suspend fun fetchKline(full: String, start: String, end: String): List<KLine> =
        withContext(Dispatchers.IO) {
            // The dates are inserted verbatim, and full is reused below as the key under "data".
            val url = "https://web.ifzq.gtimg.cn/appstock/app/fqkline/get?param=$full,day,$start,$end" + ",800,qfq"
            val body = try {
                // The use block closes the response. A null body falls through to the elvis and
                // yields an empty list.
                client.newCall(Request.Builder().url(url).build()).execute().use { it.body?.bytes() }
            } catch (_: Exception) {
                return@withContext emptyList()
            } ?: return@withContext emptyList()
            try {
                val json = JSONObject(String(body))
                // A missing "data" object or missing code key yields an empty list, not an error.
                val stockData = json.optJSONObject("data")?.optJSONObject(full)
                    ?: return@withContext emptyList()
                // 首选字段缺失时改取 day 字段
                val arr = stockData.optJSONArray("qfqday") ?: stockData.optJSONArray("day")
                    ?: return@withContext emptyList()
                (0 until arr.length()).map { i ->
                    val d = arr.getJSONArray(i)
                    // The first row element is read as a string and the next five as doubles. A
                    // short or non-numeric row throws, and the catch then discards the whole list.
                    KLine(
                        d.getString(0),
                        d.getDouble(1),
                        d.getDouble(2),
                        d.getDouble(3),
                        d.getDouble(4),
                        d.getDouble(5),
                    )
                }.sortedBy { it.date }
            } catch (_: Exception) {
                emptyList()
            }
        }

    /**
     * 新浪美股日 K. 去前缀后用大写代码请求, 按 start / end 过滤 (为空则不限).
     */
    suspend fun fetchUsKline(full: String, start: String, end: String): List<KLine> =
        withContext(Dispatchers.IO) {
            // "usAAPL" becomes "AAPL".
            val sym = full.removePrefix("us").uppercase()
            val url = "https://stock.finance.sina.com.cn/usstock/api/jsonp_v2.php/var%20t=/US_MinKService.getDailyK?symbol=$sym"
            val body = try {
                client.newCall(
                    Request.Builder().url(url)
                        .header("Referer", "https://finance.sina.com.cn/")
                        .header("User-Agent", "Mozilla/5.0")
                        .build()
                ).execute().use { it.body?.bytes() }
            } catch (_: Exception) {
                return@withContext emptyList()
            } ?: return@withContext emptyList()
            try {
        // 响应是 JSONP, 取 [ ... ] 段
                val text = String(body, Charset.forName("GBK"))
                // The JSONP wrapper is cut away by slicing from the first '[' to the last ']'.
                val l = text.indexOf('[')
                val r = text.lastIndexOf(']')
                if (l < 0 || r <= l) return@withContext emptyList()
                val arr = JSONArray(text.substring(l, r + 1))
                buildList {
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        val d = o.optString("d")
                        if (d.isEmpty()) continue
                        // Dates are compared as strings, so start and end must use the same format
                        // as "d" for the range filter to hold.
                        if (start.isNotEmpty() && d < start) continue
                        if (end.isNotEmpty() && d > end) continue
                        // Missing numeric keys default to 0.0, so a partial row is kept rather
                        // than failing the list.
                        add(KLine(
                            d,
                            o.optDouble("o", 0.0),
                            o.optDouble("c", 0.0),
                            o.optDouble("h", 0.0),
                            o.optDouble("l", 0.0),
                            o.optDouble("v", 0.0),
                        ))
                    }
                }.sortedBy { it.date }
            } catch (_: Exception) {
                emptyList()
            }
        }

    /** 实时行情; 网络异常或数据不足返回 null */
    suspend fun fetchQuote(full: String): Triple<String, String, String>? =
        withContext(Dispatchers.IO) {
            // 带前缀的代码走 hq.sinajs.cn
            if (full.startsWith("us")) {
                // This endpoint gets a lowercase symbol, unlike the uppercase one used for the
                // daily candles.
                val sym = full.removePrefix("us").lowercase()
                val url = "https://hq.sinajs.cn/list=gb_$sym"
                val body = try {
                    client.newCall(
                        Request.Builder().url(url)
                            .header("Referer", "https://finance.sina.com.cn/")
                            .header("User-Agent", "Mozilla/5.0")
                            .build()
                    ).execute().use { it.body?.bytes() }
                } catch (_: Exception) {
                    return@withContext null
                } ?: return@withContext null
                val text = String(body, Charset.forName("GBK"))
                // Only the text between the first pair of double quotes is kept. With no quote,
                // raw is "", which splits to one part and returns null.
                val raw = text.substringAfter('"', "").substringBefore('"')
                val parts = raw.split(',')
                if (parts.size < 3) return@withContext null
                return@withContext Triple(parts[0], parts[1], parts[2])
            }
            val url = "https://qt.gtimg.cn/q=" + full
            val body = try {
                client.newCall(Request.Builder().url(url).build()).execute().use { it.body?.bytes() }
            } catch (_: Exception) {
                return@withContext null
            } ?: return@withContext null
            val text = String(body, Charset.forName("GBK"))
            // The text after the first '=' is trimmed of quotes and semicolons, so `v="a~b~c~d";`
            // gives "a~b~c~d".
            val payload = text.substringAfter('=', "").trim().trim('"', ';')
            if (payload.isEmpty()) return@withContext null
            val parts = payload.split('~')
            if (parts.size < 4) return@withContext null
            // parts[1] and parts[3] are used, and the third value is "" when there are fewer than
            // 33 fields.
            Triple(parts[1], parts[3], if (parts.size > 32) parts[32] else "")
        }
}
