/*
 * Fetches the server announcement list on a background daemon thread, turns the JSON into MsgItem
 * records and hands them to AppStore.mergeServerMsgs on the main looper. Any failure is swallowed,
 * so synced stays false until a later refreshAsync succeeds.
 */
package top.ixredor.feixue.trainer.core

import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.MsgItem

import java.util.concurrent.TimeUnit

/** 服务器公告拉取 */
object FxMsgCloud {
    private const val BASE = "https://fxtrainer.example/api/fxmsg"
    private const val LIST = "$BASE/list"
    private val main = Handler(Looper.getMainLooper())
    /**
     * Built on first refresh; the 4 s connect and 8 s read timeouts bound how long a call can
     * block.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    var synced by mutableStateOf(false)
        private set

    fun refreshAsync() {
        Thread {
            // runCatching absorbs non-2xx responses, network errors and malformed JSON alike, so
            // synced is set only once parsing succeeds.
            runCatching {
                val req = Request.Builder().url(LIST).get().build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    val body = resp.body?.string().orEmpty()
                    val items = parseList(body)
                    main.post { AppStore.mergeServerMsgs(items) }
                    synced = true
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * A body without an items array yields an empty list. Non-object entries and blank titles are
     * skipped, a missing id or createdAt becomes 0, and a blank category becomes 公告. For example,
     * entries titled "" and "A" produce one item.
     */
    private fun parseList(body: String): List<MsgItem> {
        val arr = JSONObject(body).optJSONArray("items") ?: return emptyList()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val title = o.optString("title")
                if (title.isBlank()) continue
                add(
                    MsgItem(
                        id = o.optLong("id", 0),
                        category = o.optString("category", "公告").ifBlank { "公告" },
                        title = title,
                        content = o.optString("content"),
                        read = true,
                        createdAt = o.optLong("createdAt", 0)
                    )
                )
            }
        }
    }
}
