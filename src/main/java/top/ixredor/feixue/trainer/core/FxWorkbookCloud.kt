/*
 * Loads the workbook question banks into FxWorkbooks, first from a cached JSON reply and then from
 * the server on a daemon thread. Both paths go through parseList, which drops malformed entries. A
 * fetch that yields at least one workbook replaces the in-memory banks, sets version and synced,
 * and overwrites the cache with the raw body. Any failure is swallowed by runCatching and keeps
 * the current data.
 */
package top.ixredor.feixue.trainer.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** 工作簿题库云端同步（每题 4 选 1） */
object FxWorkbookCloud {
    private const val BASE = "https://trainer.example/api/fxwb"
    private const val KEY = "YOUR_FX_WB_KEY"
    /**
     * SharedPreferences file that holds the raw reply under "payload".
     */
    private const val PREF = "fx_wb_cache"

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /** 云端是否已拉到 */
    var synced by mutableStateOf(false); private set
    /** 云端题库版本号 */
    var lastVersion by mutableStateOf(0L); private set

    private var sp: SharedPreferences? = null

    /** 初始化：先读本地缓存秒开，再后台更新 */
    fun init(ctx: Context) {
        // Only the first call does anything, so the cache load and the refresh happen once.
        if (sp != null) return
        sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        loadCache()
        refreshAsync()
    }

    private fun loadCache() {
        val s = sp?.getString("payload", null) ?: return
        // A corrupt cache is ignored and the banks stay as they were.
        runCatching { FxWorkbooks.setRemote(parseList(s)) }
    }

    /** 后台重拉云端（失败静默，保留当前/缓存的题库） */
    fun refreshAsync() {
        Thread {
            runCatching {
                val req = Request.Builder().url("$BASE/list").get().build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                    val body = resp.body?.string().orEmpty()
                    val list = parseList(body)
                    // An empty result, from a missing items array or filtered-out entries, keeps
                    // the current banks and the old cache.
                    if (list.isNotEmpty()) {
                        // Written in a snapshot, so a composition whose snapshot is older than
                        // FxWorkbooks' state (made here on first use) can still read it.
                        Snapshot.withMutableSnapshot { FxWorkbooks.setRemote(list) }
                        // The version is read from the same body again, and it defaults to 0 when
                        // absent.
                        lastVersion = JSONObject(body).optLong("version", 0L)
                        synced = true
                        // The raw body is stored so that the next launch can show it before the
                        // network answers.
                        sp?.edit()?.putString("payload", body)?.apply()
                    }
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Rules applied: a question needs at least 4 options, and extra options are kept. answer is
     * clamped to 0..3, so 5 becomes 3 and -1 becomes 0. A missing question id becomes "q" plus its
     * index. A workbook with no valid questions is dropped.
     */
    private fun parseList(body: String): List<Workbook> {
        val out = mutableListOf<Workbook>()
        // 服务端字段是 { version, items }
        val arr = JSONObject(body).optJSONArray("items") ?: return emptyList()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val qs = mutableListOf<WbQuestion>()
            val qa = o.optJSONArray("questions") ?: JSONArray()
            for (j in 0 until qa.length()) {
                val q = qa.optJSONObject(j) ?: continue
                val opts = mutableListOf<String>()
                val oa = q.optJSONArray("options") ?: JSONArray()
                // optString turns non-string entries into their text form, and null entries become
                // "".
                for (k in 0 until oa.length()) opts.add(oa.optString(k))
                if (opts.size < 4) continue
                qs.add(WbQuestion(
                    id = q.optString("id", "q$j"),
                    tag = q.optString("tag"),
                    stem = q.optString("stem"),
                    options = opts,
                    answer = q.optInt("answer", 0).coerceIn(0, 3),
                    explain = q.optString("explain"),
                ))
            }
            if (qs.isEmpty()) continue
            out.add(Workbook(
                id = o.optString("id"),
                title = o.optString("title"),
                line1 = o.optString("line1"),
                line2 = o.optString("line2"),
                colorStart = colorOf(o.optString("colorStart"), 0xFF7B4BFF),
                colorEnd = colorOf(o.optString("colorEnd"), 0xFFB14BFF),
                accent = colorOf(o.optString("accent"), 0xFFB14BFF),
                // 难度从云端读；没填默认入门
                level = o.optString("level").ifBlank { "入门" },
                questions = qs,
            ))
        }
        return out
    }

    /**
     * Strips a 0x/0X prefix and parses the rest as hex. Example: "0xFF112233" becomes 0xFF112233,
     * while "#FF112233" fails to parse and falls back to def.
     */
    private fun colorOf(s: String, def: Long): Long =
        (s.removePrefix("0x").removePrefix("0X")).toLongOrNull(16) ?: def
}
