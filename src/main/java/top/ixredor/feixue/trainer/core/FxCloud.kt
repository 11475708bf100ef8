/*
 * Talks to a cloud leaderboard over HTTP for season and trading-day rankings, keyed by an
 * anonymous per-device uid that init creates and stores in SharedPreferences. init must run first:
 * until it does, uid is empty, both submit methods return without sending, and the fetches send an
 * empty uid. The fetch methods run blocking OkHttp calls on Dispatchers.IO, parse a JSON object,
 * and turn any exception into null. The submit methods post JSON from a daemon thread and ignore
 * the result. Only fetchRank updates the Compose-observable online and lastError state.
 */
package top.ixredor.feixue.trainer.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 飞雪散户训练营 — 云端排行榜客户端
 *
 *  - 提交为异步火后即忘 (fire-and-forget)，不阻塞调用方。
 *  - 拉取超时较短；任何异常只返回 null。
 */
object FxCloud {

    private const val BASE = "https://rank.example/api/fxrank"
    private const val KEY  = "YOUR_FX_KEY"

    /**
     * Built on first use and then shared by every fetch and submit, so its connection pool and
     * timeouts apply to all calls.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .writeTimeout(6, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    private const val PREF = "fx_cloud"
    /**
     * Stays null until init succeeds; it is the guard that makes init run only once.
     */
    private var sp: SharedPreferences? = null

    /** 本机匿名身份 (uid)，首次生成并持久化，无需注册登录 */
    var uid: String = ""
        private set

    /** 云端最近一次赛季榜拉取是否成功并拿到数据 */
    var online by mutableStateOf(false)
        private set

    /** 云端最近一次赛季榜拉取失败的原因（成功则清空） */
    var lastError by mutableStateOf<String?>(null)
        private set

    fun init(ctx: Context) {
        // Repeat calls return here, so an existing uid is never replaced within a process.
        if (sp != null) return
        val s = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        sp = s
        var u = s.getString("uid", null)
        if (u.isNullOrBlank()) {
            // The UUID's 32 hex digits are cut to 20, giving a 21-character id such as "u"
            // followed by 20 hex digits; it is stored so later launches reuse it.
            u = "u" + UUID.randomUUID().toString().replace("-", "").take(20)
            s.edit().putString("uid", u).apply()
        }
        uid = u
    }

    /** 当前赛季键，如 2026Q3 */
    fun season(): String {
        val now = Date()
        val y = SimpleDateFormat("yyyy", Locale.US).format(now)
        // The month is formatted without padding, so "8" parses to 8; the fallback of 1 only
        // applies if parsing fails.
        val m = SimpleDateFormat("M", Locale.US).format(now).toIntOrNull() ?: 1
        // Integer division maps months to quarters: month 8 gives (7 / 3) + 1 = 3, so Q3; month 12
        // gives 4 and month 1 gives 1.
        return "${y}Q${((m - 1) / 3) + 1}"
    }

    /**
     * 拉取云端赛季榜 (Top N)。失败/离线时返回 null。
     */
    suspend fun fetchRank(limit: Int = 50): List<CloudRankRow>? =
        withContext(Dispatchers.IO) {
            return@withContext runCatching {
                val url = "$BASE/rank?season=${season()}&limit=$limit&uid=${uid}"
                val req = Request.Builder().url(url).get().build()
                client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    val arr = JSONObject(body).optJSONArray("list") ?: JSONArray()
                    val out = ArrayList<CloudRankRow>(arr.length())
                    for (i in 0 until arr.length()) {
                        // Entries that are not objects are skipped, but a missing rank still
                        // defaults to i + 1, the position in the raw array, so skipped entries
                        // leave gaps.
                        val o = arr.optJSONObject(i) ?: continue
                        out += CloudRankRow(
                            rank = o.optInt("rank", i + 1),
                            nick = o.optString("nick").ifBlank { "匿名训练者" },
                            level = o.optInt("level", 1),
                            levelTitle = o.optString("level_title").ifBlank { "踏雪行者" },
                            coin = o.optDouble("coin", 0.0),
                            rate = o.optDouble("rate", 0.0),
                            games = o.optInt("games", 0),
                        )
                    }
                    out
                }
            }.onSuccess { online = it.isNotEmpty(); lastError = null }
                .onFailure { online = false; lastError = it.message }
                .getOrNull()
        }

    /**
     * 异步上传本局战绩参与云端赛季榜，火后即忘。
     */
    fun submitAsync(
        nick: String,
        level: Int,
        levelTitle: String,
        coin: Double,
        rate: Double,
        games: Int,
    ) {
        // Without init there is no identity to rank, so nothing is sent.
        if (uid.isBlank()) return
        val u = uid
        // uid and season are read on the calling thread before the worker starts, so the
        // submission uses the quarter at call time.
        val s = season()
        Thread {
            runCatching {
                val payload = JSONObject()
                    .put("uid", u)
                    .put("nick", nick.take(24))
                    .put("level", level)
                    .put("levelTitle", levelTitle.take(16))
                    .put("coin", coin.toLong())
                    .put("rate", rate)
                    .put("games", games)
                    .put("season", s)
                    .toString()
                val req = Request.Builder()
                    .url("$BASE/rank")
                    .addHeader("X-Fx-Key", KEY)
                    .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                // The response is closed right away to release the connection; its status is never
                // checked, so a rejected post looks the same as an accepted one.
                client.newCall(req).execute().close()
            } // 静默：失败不抛给上层
        }.apply { isDaemon = true }.start()
    }

    /**
     * 拉取「我」在本赛季的云端排名。失败/离线返回 null。
     */
    suspend fun fetchMySeasonRank(): CloudMyRank? = withContext(Dispatchers.IO) {
        runCatching {
            // limit=1 keeps the list short; the caller only reads total and the mine object.
            val url = "$BASE/rank?season=${season()}&limit=1&uid=$uid"
            val req = Request.Builder().url(url).get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}")
                val body = resp.body?.string().orEmpty()
                val j = JSONObject(body)
                val total = j.optInt("total", 0)
                // When the server has no mine entry, rank 0 marks the user as unranked while total
                // is still reported.
                val mine = j.optJSONObject("mine") ?: return@use CloudMyRank(0, total, 0.0)
                CloudMyRank(mine.optInt("rank", 0), total, mine.optDouble("coin", 0.0))
            }
        }.getOrNull()
    }

    /**
     * 拉取「我」在指定交易日的飞雪榜排名。
     * 未上榜时 rank=0。失败/离线返回 null。
     */
    suspend fun fetchMyDailyRank(day: String): CloudMyRank? = withContext(Dispatchers.IO) {
        runCatching {
            val url = "$BASE/daily?day=$day&limit=1&uid=$uid"
            val req = Request.Builder().url(url).get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}")
                val j = JSONObject(resp.body?.string().orEmpty())
                val total = j.optInt("total", 0)
                // As with the season lookup, a missing mine object yields rank 0.
                val mine = j.optJSONObject("mine") ?: return@use CloudMyRank(0, total, 0.0)
                // The third value here comes from the profit field, not coin.
                CloudMyRank(mine.optInt("rank", 0), total, mine.optDouble("profit", 0.0))
            }
        }.getOrNull()
    }

    /** 拉取某交易日榜单。失败/离线返回 null */
    suspend fun fetchDailyRank(day: String, limit: Int = 50): List<CloudDailyRow>? =
        withContext(Dispatchers.IO) {
            return@withContext runCatching {
                val url = "$BASE/daily?day=$day&limit=$limit&uid=${uid}"
                val req = Request.Builder().url(url).get().build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    val body = resp.body?.string().orEmpty()
                    val arr = JSONObject(body).optJSONArray("list") ?: JSONArray()
                    val out = ArrayList<CloudDailyRow>(arr.length())
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        out += CloudDailyRow(
                            rank = o.optInt("rank", i + 1),
                            nick = o.optString("nick").ifBlank { "匿名训练者" },
                            level = o.optInt("level", 1),
                            profit = o.optDouble("profit", 0.0),
                        )
                    }
                    out
                }
            }.getOrNull()
        }

    /**
     * 异步上传交易日飞雪榜积分，火后即忘。
     */
    fun submitDailyAsync(nick: String, profit: Double, level: Int, levelTitle: String) {
        if (uid.isBlank()) return
        val u = uid
        // The day is fixed when the call is made, before the thread starts.
        val day = FxFormat.today()
        Thread {
            runCatching {
                val payload = JSONObject()
                    .put("uid", u)
                    .put("nick", nick.take(24))
                    .put("day", day)
                    .put("profit", profit)
                    .put("level", level)
                    .put("levelTitle", levelTitle.take(16))
                    .toString()
                val req = Request.Builder()
                    .url("$BASE/daily")
                    .addHeader("X-Fx-Key", KEY)
                    .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                // As in submitAsync, the response is closed unread and any failure is swallowed by
                // runCatching.
                client.newCall(req).execute().close()
            } // 静默：失败不抛给上层
        }.apply { isDaemon = true }.start()
    }
}
