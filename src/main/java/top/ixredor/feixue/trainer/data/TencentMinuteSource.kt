/*
 * Downloads minute bars for one stock code from the gtimg kline endpoint and turns each JSON row
 * into a MinKBar. The call runs on the IO dispatcher with the shared client, then walks data →
 * code → period. A failed request, a missing body, invalid JSON or an absent level gives an empty
 * list, while exceptions from parsing a single row reach the caller.
 */
package top.ixredor.feixue.trainer.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 腾讯分钟K数据源：
 * https://ifzq.gtimg.cn/appstock/app/kline/mkline?param=sz000001,m1,,320
 *
 * 返回：data.sz000001.m1 = [[ticks, open, close, high, low, vol], ...]
 *   ticks = "YYYYMMDDHHMM"
 */
object TencentMinuteSource : MinuteDataSource {

    /**
     * A single client is reused by every fetch, with a 10 s connect timeout and a 20 s read
     * timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    override suspend fun fetchMinuteK(full: String, period: String, count: Int): List<MinKBar> =
        withContext(Dispatchers.IO) {
            // For example, full "sz000001", period "m1" and count 320 give param=sz000001,m1,,320,
            // with the third field left empty.
            val url = "https://ifzq.gtimg.cn/appstock/app/kline/mkline?param=$full,$period,,$count"
            val bytes = try {
                // use closes the response even if reading throws, and a null body falls through to
                // the elvis and returns an empty list.
                client.newCall(Request.Builder().url(url).build()).execute().use { resp -> resp.body?.bytes() }
            } catch (e: Exception) {
                return@withContext emptyList()
            } ?: return@withContext emptyList()
            val root = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
                ?: return@withContext emptyList()
            val data = root.optJSONObject("data") ?: return@withContext emptyList()
            // The key must equal full exactly, or the result is empty.
            val stock = data.optJSONObject(full) ?: return@withContext emptyList()
            val arr = stock.optJSONArray(period) ?: return@withContext emptyList()
            val out = ArrayList<MinKBar>(arr.length())
            for (i in 0 until arr.length()) {
                val b = arr.getJSONArray(i)
                val ticks = b.getString(0)
                val o = b.getDouble(1); val c = b.getDouble(2)
                val h = b.getDouble(3); val l = b.getDouble(4)
                // Volume arrives as a number and is truncated to Long.
                val v = b.getDouble(5).toLong()
                // ticks = "YYYYMMDDHHMM" → "YYYY-MM-DD" + "HHMM"
                val date = "${ticks.substring(0, 4)}-${ticks.substring(4, 6)}-${ticks.substring(6, 8)}"
                // ticks must have at least 12 characters or substring throws, and the time stays
                // as "HHMM" with no colon.
                val time = ticks.substring(8, 12)
                out.add(MinKBar(date, time, o, c, h, l, v))
            }
            out
        }
}
