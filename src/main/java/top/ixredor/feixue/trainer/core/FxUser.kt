/*
 * Keeps the signed-in account: init loads token, license, wallet sequence numbers, the pending
 * queue and the sync timestamp from SharedPreferences, and exposes them as Compose state. Network
 * calls run on daemon threads or, for the wallet, on one single-thread executor, and most results
 * are posted back to the main looper before they touch state or AppStore. Every wallet pull or
 * delta takes a rising seq, and applyWallet drops replies older than walletAppliedSeq. Many calls
 * pass the HTTP code to handleAuth, which logs out on 401/403. init must run first, because until
 * then sp is null and nothing is persisted.
 */
package top.ixredor.feixue.trainer.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.TrainRecord

// --- 钱包同步状态 ---
// 单调 seq 防乱序覆盖；pending 队列保存上传失败、待补传的 delta
private var walletSeq = 0L
/**
 * Seq of the last wallet reply written into AppStore. Replies carrying a lower seq are ignored,
 * and an equal seq is still accepted.
 */
private var walletAppliedSeq = 0L
/**
 * Deltas whose upload failed, oldest first. The wallet executor and the main thread both touch the
 * list, so access is synchronized on the list itself. It is mirrored as JSON under
 * "wallet_pending".
 */
private val pendingDeltas = ArrayList<PendingDelta>()
/**
 * One worker thread, so pulls, flushes and delta posts run strictly in submission order. It is a
 * daemon thread, so it does not keep the process alive.
 */
private val walletExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "fxuser-wallet").apply { isDaemon = true } }

/**
 * 飞雪用户体系：注册/登录、授权、钱包与战绩云同步。
 */
object FxUser {
    private const val BASE = "https://api.trainer.example/api/fxuser"
    /**
     * SharedPreferences file holding the token, profile fields, wallet seqs, pending queue and
     * sync timestamp.
     */
    private const val PREF = "fx_user"

    /**
     * Null until init. Every write goes through ?., so saves made before init are silently
     * dropped.
     */
    private var sp: SharedPreferences? = null
    /**
     * Background threads post here so that Compose state and AppStore change on the main thread.
     * Posts run in FIFO order, so a state update posted before a callback is visible when the
     * callback runs.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Shared client built on first use, with a 4 s connect timeout and 8 s read and write
     * timeouts. A timeout shows up as an exception that the callers swallow.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /**
     * A non-blank value means logged in. It is sent in JSON bodies and, on most calls, also as a
     * Bearer header.
     */
    var token by mutableStateOf(""); private set
    var username by mutableStateOf(""); private set
    var vip by mutableStateOf(false); private set
    /** 授权到期时间戳 */
    var licenseExpiresAt by mutableStateOf(0L); private set
    /** 授权是否已到期 */
    var expired by mutableStateOf(false); private set
    /** 续费联系微信号（可由云端下发） */
    var renewWechat by mutableStateOf("1234567"); private set
    /**
     * Set while authAsync or unbindAsync is in flight so that a second call is rejected. It is
     * cleared on the main thread just before the callback.
     */
    var busy by mutableStateOf(false); private set
    val loggedIn: Boolean get() = token.isNotBlank()

    /** 增量同步时间戳（LWW 合并）：推送取 max(当前值, 当前时间)，pull 时按 ts 覆盖 */
    private var syncTs by mutableStateOf(0L)

    /** 参与增量同步的数据种类 */
    private val syncKinds = listOf("stats", "settings", "watchlist", "wbProgress", "notes", "operateLs")

    /** 启动时初始化；已登录则后台校验授权 */
    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        token = sp?.getString("token", "") ?: ""
        username = sp?.getString("username", "") ?: ""
        licenseExpiresAt = sp?.getLong("license_expires", 0L) ?: 0L
        expired = sp?.getBoolean("license_expired", false) ?: false
        // A stored blank value also falls back to the default contact.
        renewWechat = sp?.getString("renew_wechat", "1234567")
            ?.ifBlank { "1234567" } ?: "1234567"
        // Restoring the seqs makes new seqs keep rising across restarts, so a stale reply from
        // before the restart cannot win.
        walletSeq = sp?.getLong("wallet_seq", 0L) ?: 0L
        walletAppliedSeq = sp?.getLong("wallet_applied", 0L) ?: 0L
        syncTs = sp?.getLong("sync_ts", 0L) ?: 0L
        // Runs before verifyAsync, so the wallet pull that verification triggers also flushes
        // deltas left over from the last session.
        restorePending()
        if (loggedIn) verifyAsync()
    }

    /**
     * Validates the input on the caller thread and reports failures synchronously. Otherwise it
     * posts to /register or /login and reports on the main thread. Example: " ab " is trimmed to
     * "ab" (length 2) and passes.
     */
    fun authAsync(user: String, pass: String, register: Boolean,
                  code: String = "", onResult: (Boolean, String) -> Unit) {
        // A concurrent call returns without ever invoking onResult.
        if (busy) return
        val u = user.trim()
        if (u.length !in 2..20) { onResult(false, "用户名需 2-20 位"); return }
        if (pass.length < 6) { onResult(false, "密码至少 6 位"); return }
        // The code is only required when registering, and it is trimmed and upper-cased before it
        // is sent.
        if (register && code.trim().length < 6) { onResult(false, "请输入授权码（在购买处获取）"); return }
        busy = true
        Thread {
            // These defaults are what the caller sees if the request throws or the body is not
            // JSON.
            var ok = false; var msg = "网络异常，请稍后再试"
            try {
                val body = JSONObject().put("user", u).put("pass", pass)
                if (register) body.put("code", code.trim().uppercase())
                val req = Request.Builder().url("$BASE/" + (if (register) "register" else "login"))
                    .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
                client.newCall(req).execute().use { r ->
                    val txt = r.body?.string().orEmpty()
                    // A blank body parses as {}, so the message falls through to the HTTP-based
                    // default.
                    val jo = JSONObject(if (txt.isBlank()) "{}" else txt)
                    // Message priority: "error", then "message", then a status text. Example: a
                    // 500 with an empty body gives "失败(500)".
                    msg = jo.optString("error", jo.optString("message",
                        if (r.isSuccessful) "成功" else "失败(${r.code})"))
                    // Login needs both an HTTP success and "ok": true in the body.
                    if (r.isSuccessful && jo.optBoolean("ok")) {
                        ok = true
                        val tk = jo.optString("token"); val pr = jo.optJSONObject("profile")
                        msg = if (register) "注册成功，已自动登录" else "登录成功"
                        main.post {
                            token = tk; username = pr?.optString("username") ?: u
                            vip = pr?.optBoolean("vip") ?: false
                            applyLicense(pr)
                            // 新登录：重置钱包 seq 并清空待传队列，随后以云端钱包为准
                            walletSeq = 0L; walletAppliedSeq = 0L
                            // Drops deltas queued under the previous account so that they are not
                            // replayed with the new token.
                            synchronized(pendingDeltas) { pendingDeltas.clear() }; persistPending()
                            // applyCloudVip needs loggedIn, which is true here because token was
                            // set above. adoptLocal=true lets the local balance seed a wallet the
                            // cloud has not yet initialised.
                            save(); applyCloudVip(pr); pullWalletAsync(true)
                        }
                    }
                }
            } catch (_: Throwable) {}
            // Queued after the login post, so token and profile are already set when onResult
            // runs.
            main.post { busy = false; onResult(ok, msg) }
        }.apply { isDaemon = true; start() }
    }

    /** 从云端 profile 更新授权到期信息 */
    private fun applyLicense(pr: JSONObject?) {
        // Each field changes only when the profile contains it, and a blank renewContact keeps the
        // current contact.
        if (pr == null) return
        if (pr.has("licenseExpiresAt")) licenseExpiresAt = pr.optLong("licenseExpiresAt", 0L)
        if (pr.has("expired")) expired = pr.optBoolean("expired", false)
        pr.optString("renewContact").takeIf { it.isNotBlank() }?.let { renewWechat = it }
    }

    /** 请求服务端解绑当前账号 */
    fun unbindAsync(onResult: (Boolean, String) -> Unit) {
        // A busy call and a logged-out state both report "请先登录". A successful unbind only reports
        // ok and leaves the local token as it is.
        if (busy || !loggedIn) { onResult(false, "请先登录"); return }
        busy = true
        Thread {
            var ok = false; var msg = "网络异常，请稍后再试"
            try {
                val body = JSONObject().put("token", token)
                val req = Request.Builder().url("$BASE/unbind")
                    .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
                client.newCall(req).execute().use { r ->
                    val txt = r.body?.string().orEmpty()
                    val jo = JSONObject(if (txt.isBlank()) "{}" else txt)
                    msg = jo.optString("error", jo.optString("message",
                        if (r.isSuccessful) "已解绑" else "失败(${r.code})"))
                    if (r.isSuccessful && jo.optBoolean("ok")) ok = true
                }
            } catch (_: Throwable) {}
            main.post { busy = false; onResult(ok, msg) }
        }.apply { isDaemon = true; start() }
    }

    fun logout() {
        token = ""; username = ""; vip = false
        licenseExpiresAt = 0L; expired = false
        walletSeq = 0L; walletAppliedSeq = 0L
        synchronized(pendingDeltas) { pendingDeltas.clear() }; persistPending()
        save()
    }

    /**
     * 续费后手动刷新一次授权：重新拉 profile，读服务端最新到期时间和到期状态。
     * 回调的布尔值为 true 表示仍未恢复（未登录、仍到期或刷新失败）。
     */
    fun refreshLicenseAsync(onResult: (Boolean, String) -> Unit) {
        // The result is inverted: true means the account is still not usable.
        if (!loggedIn) { onResult(true, "请先登录"); return }
        Thread {
            // ok starts true, so network errors, auth failures and a missing profile all report
            // "not restored".
            var ok = true; var msg = "刷新失败，请稍后再试"
            try {
                val req = authedGet("$BASE/profile")
                client.newCall(req).execute().use { r ->
                    if (handleAuth(r.code)) {
                        msg = "登录已过期，请重新登录"
                    } else if (r.isSuccessful) {
                        val txt = r.body?.string().orEmpty()
                        // A blank body makes JSONObject throw. The catch below then leaves the
                        // failure result in place.
                        val pr = JSONObject(txt).optJSONObject("profile")
                        if (pr != null) {
                            main.post { applyLicense(pr); save(); applyCloudVip(pr) }
                            // The expired flag is read straight from the reply. Example:
                            // "expired": false yields ok=false and the success message.
                            ok = pr.optBoolean("expired", false)
                            msg = if (ok) "账号仍到期，请联系微信续费" else "续费成功，欢迎回来"
                        }
                    }
                }
            } catch (_: Throwable) {}
            main.post { onResult(ok, msg) }
        }.apply { isDaemon = true; start() }
    }

    /** 上传一条训练战绩到云端（绑定当前账号） */
    fun syncRecordAsync(r: TrainRecord) {
        // Fire-and-forget: the reply is only checked for 401/403, and other failures are lost.
        if (!loggedIn) return
        Thread {
            try {
                // Uses the same keys that pullRecordsAsync reads back, so a record survives the
                // round trip.
                val rec = JSONObject().put("id", r.id).put("modeId", r.modeId)
                    .put("modeName", r.modeName).put("name", r.name).put("code", r.code)
                    .put("startDate", r.startDate).put("endDate", r.endDate)
                    .put("barCount", r.barCount).put("durationSec", r.durationSec)
                    .put("coinDelta", r.coinDelta).put("returnPct", r.returnPct).put("rangePct", r.rangePct)
                    .put("openCount", r.openCount).put("openWinRate", r.openWinRate)
                    .put("holdRate", r.holdRate).put("heavyRate", r.heavyRate)
                    .put("maxDrawdown", r.maxDrawdown).put("profitFactor", r.profitFactor)
                    .put("star", r.star).put("time", r.time)
                val body = JSONObject().put("token", token).put("record", rec)
                val req = Request.Builder().url("$BASE/record")
                    .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
                client.newCall(req).execute().use { r2 -> handleAuth(r2.code) }
            } catch (_: Throwable) {}
        }.apply { isDaemon = true; start() }
    }

    /** 提交一条反馈/建议（无需登录也可；已登录则携带 token） */
    fun pushFeedbackAsync(type: String, content: String, contact: String, onResult: ((Boolean) -> Unit)? = null) {
        // Works without login. The callback is optional and, when given, is posted to the main
        // thread.
        Thread {
            var ok = false
            try {
                val body = JSONObject().put("type", type).put("content", content).put("contact", contact)
                if (loggedIn) body.put("token", token)
                val req = Request.Builder().url("$BASE/feedback")
                    .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
                // ok is true only when the HTTP call succeeds and the body says "ok": true, and
                // any parse error leaves it false.
                client.newCall(req).execute().use { r -> if (r.isSuccessful) ok = JSONObject(r.body?.string() ?: "").optBoolean("ok") }
            } catch (_: Throwable) {}
            onResult?.let { cb -> main.post { cb(ok) } }
        }.apply { isDaemon = true; start() }
    }

    /**
     * Called from init when a token is stored. It refreshes the profile and then starts the
     * wallet, records and snapshot pulls.
     */
    private fun verifyAsync() {
        Thread {
            try {
                val req = authedGet("$BASE/profile")
                client.newCall(req).execute().use { r ->
                    if (handleAuth(r.code)) return@use
                    if (r.isSuccessful) {
                        val txt = r.body?.string().orEmpty()
                        val pr = JSONObject(txt).optJSONObject("profile")
                        main.post {
                            // A missing profile resets vip to false.
                            vip = pr?.optBoolean("vip") ?: false
                            pr?.optString("username")?.takeIf { it.isNotBlank() }?.let { username = it }
                            applyLicense(pr)
                            save(); applyCloudVip(pr); pullWalletAsync(true)
                        }
                        // These start their own threads straight away and do not wait for the
                        // main-thread post above.
                        pullRecordsAsync()      // 拉取云端战绩
                        pullAllSyncAsync()      // 增量同步：云端较新数据拉回本地
                    }
                }
            } catch (_: Throwable) {}
        }.apply { isDaemon = true; start() }
    }

    /** 拉取当前账号的云端战绩，交给 AppStore 合并到本地 */
    fun pullRecordsAsync() {
        if (!loggedIn) return
        Thread {
            try {
                val req = authedGet("$BASE/records")
                client.newCall(req).execute().use { r ->
                    if (handleAuth(r.code)) return@use
                    if (!r.isSuccessful) return@use
                    val txt = r.body?.string().orEmpty()
                    // A reply without a "records" array is ignored.
                    val arr = JSONObject(txt).optJSONArray("records") ?: return@use
                    val list = ArrayList<TrainRecord>()
                    for (i in 0 until arr.length()) {
                        // Non-object entries are skipped. Missing fields take opt defaults: 0, ""
                        // or false, and NaN for optDouble.
                        val o = arr.optJSONObject(i) ?: continue
                        list.add(TrainRecord(
                            o.optLong("id"), o.optString("modeId"), o.optString("modeName"),
                            o.optString("name"), o.optString("code"),
                            o.optString("startDate"), o.optString("endDate"),
                            o.optInt("barCount"), o.optInt("durationSec"),
                            o.optDouble("coinDelta"), o.optDouble("returnPct"), o.optDouble("rangePct"),
                            o.optInt("openCount"), o.optDouble("openWinRate"),
                            o.optDouble("holdRate"), o.optDouble("heavyRate"),
                            o.optDouble("maxDrawdown"), o.optDouble("profitFactor"),
                            o.optBoolean("star"), o.optString("time")
                        ))
                    }
                    // The merge rules are left to AppStore, which runs on the main thread.
                    main.post { AppStore.mergeRemoteRecords(list) }
                }
            } catch (_: Throwable) {}
        }.apply { isDaemon = true; start() }
    }

    // --- 云端 VIP ---
    /** 已登录时把云端 VIP 状态应用到本地 */
    private fun applyCloudVip(pr: JSONObject?) {
        // Skipped after logout, so a late profile reply cannot restore VIP. A missing "vipExpire"
        // is sent as 0.
        if (pr == null || !loggedIn) return
        AppStore.applyCloudVip(pr.optBoolean("vip"), pr.optLong("vipExpire", 0L))
    }

    // --- 钱包同步（金额以云端为准）---

    /** 拉取云端钱包；adoptLocal=true 且云端 init=false 时把本机当前余额作初值上报 */
    fun pullWalletAsync(adoptLocal: Boolean) {
        if (!loggedIn) return
        // 拉取前先取新 seq 并持久化
        val s = ++walletSeq
        sp?.edit()?.putLong("wallet_seq", walletSeq)?.apply()
        walletExecutor.execute {
            // Replaying queued deltas first makes the fetched wallet already include them.
            flushPending()   // 先补传待传的 delta，再拉取云端钱包
            try {
                val req = authedGet("$BASE/wallet")
                client.newCall(req).execute().use { r ->
                    if (handleAuth(r.code)) return@use
                    if (!r.isSuccessful) return@use
                    val wallet = JSONObject(r.body?.string().orEmpty()).optJSONObject("wallet") ?: return@use
                    // A wallet that is already initialised, or adoptLocal=false, is applied as
                    // returned. Otherwise the local balances are uploaded as the starting values.
                    if (wallet.optBoolean("init") || !adoptLocal) { main.post { applyWallet(wallet, s) }; return@use }

                    val init = JSONObject().put("token", token)
                        .put("snowCoin", AppStore.user.snowCoin).put("crystal", AppStore.user.crystal).put("points", AppStore.user.points)
                    val initReq = Request.Builder().url("$BASE/wallet/init")
                        .header("Authorization", "Bearer $token")
                        .post(init.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
                    client.newCall(initReq).execute().use { initResp ->
                        if (!initResp.isSuccessful) return@use
                        val initWallet = JSONObject(initResp.body?.string().orEmpty()).optJSONObject("wallet") ?: return@use
                        main.post { applyWallet(initWallet, s) }
                    }
                }
            } catch (_: Throwable) {}
        }
    }

    /** 把余额变动提交给云端记账；单调 seq + pending 队列，失败留队待补传 */
    fun pushWalletAsync(coin: Double, crystal: Double, points: Double, reason: String) {
        // All-zero changes are never sent.
        if (!loggedIn || (coin == 0.0 && crystal == 0.0 && points == 0.0)) return
        // The reason is cut to 40 characters. The seq is persisted at once so that a restart
        // cannot reuse it.
        val op = PendingDelta(coin, crystal, points, reason.take(40), ++walletSeq)
        sp?.edit()?.putLong("wallet_seq", walletSeq)?.apply()
        walletExecutor.execute {
            // A failed post is appended to the queue and saved. It is retried only by the flush at
            // the start of the next pullWalletAsync.
            if (!postDelta(op)) { synchronized(pendingDeltas) { pendingDeltas.add(op) }; persistPending() }
        }
    }

    /**
     * 逐条补传待传 delta：失败即停在第一条，成功一条就移出队列并持久化。
     */
    private fun flushPending() {
        // Only runs on the wallet executor. The lock is held just to read or remove the head,
        // never during the network call.
        while (true) {
            val op = synchronized(pendingDeltas) { pendingDeltas.firstOrNull() } ?: return
            // Stops at the first failure so that later deltas do not go out ahead of it.
            if (!postDelta(op)) return
            synchronized(pendingDeltas) { pendingDeltas.removeAt(0) }
            persistPending()
        }
    }

    /** 上传一条 delta：成功或 401/403（已登出）返回 true；其他失败返回 false 以停止补传 */
    private fun postDelta(op: PendingDelta): Boolean {
        return try {
            val body = JSONObject().put("token", token)
                .put("coin", op.coin).put("crystal", op.crystal).put("points", op.points)
                .put("reason", op.reason).put("seq", op.seq)
                // nonce 由用户名与 seq 组成，同一 delta 每次重传保持同值
                .put("nonce", "${username}:${op.seq}")
            val req = Request.Builder().url("$BASE/wallet/apply")
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
            client.newCall(req).execute().use { r ->
                if (handleAuth(r.code)) return true            // 401/403：已登出，停止
                if (!r.isSuccessful) return false             // 请求失败，留待重试
                // A success without a "wallet" object counts as a failure, so the delta is retried
                // under the same nonce.
                val wallet = JSONObject(r.body?.string().orEmpty()).optJSONObject("wallet") ?: return false
                // 只应用不比已应用 seq 旧的结果
                if (op.seq >= walletAppliedSeq) {
                    // applyWallet checks the seq again on the main thread, because
                    // walletAppliedSeq may move before the post runs.
                    main.post { applyWallet(wallet, op.seq) }
                }
                true
            }
        } catch (_: Throwable) { false }   // 网络异常留队待补传
    }

    /** 从本地恢复待补传的 delta 列表 */
    private fun restorePending() {
        // Only appends to the in-memory queue. If the JSON is corrupt, whatever parsed before the
        // error is kept.
        try {
            val raw = sp?.getString("wallet_pending", "") ?: ""
            if (raw.isBlank()) return
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Missing numbers become NaN through optDouble.
                pendingDeltas.add(PendingDelta(o.optDouble("coin"), o.optDouble("crystal"), o.optDouble("points"), o.optString("reason"), o.optLong("seq")))
            }
        } catch (_: Throwable) {}
    }
    /**
     * Copies the queue under the lock, then writes it together with both seqs through two separate
     * apply() edits.
     */
    private fun persistPending() {
        val arr = JSONArray()
        synchronized(pendingDeltas) {
            for (op in pendingDeltas) arr.put(JSONObject().put("coin", op.coin).put("crystal", op.crystal).put("points", op.points).put("reason", op.reason).put("seq", op.seq))
        }
        sp?.edit()?.putString("wallet_pending", arr.toString())?.apply()
        sp?.edit()?.putLong("wallet_seq", walletSeq)?.putLong("wallet_applied", walletAppliedSeq)?.apply()
    }

    /**
     * Runs on the main thread. Example: with walletAppliedSeq=7, a reply with seq 6 is dropped and
     * one with seq 7 is applied again. Fields missing from the reply keep their current local
     * values.
     */
    private fun applyWallet(w: JSONObject, seq: Long) {
        // 登出后仍在途的回程不写入钱包；比已应用 seq 旧的回程也丢弃
        if (!loggedIn || seq < walletAppliedSeq) return
        walletAppliedSeq = seq
        sp?.edit()?.putLong("wallet_applied", walletAppliedSeq)?.apply()
        AppStore.applyServerWallet(
            w.optDouble("snowCoin", AppStore.user.snowCoin),
            w.optDouble("crystal", AppStore.user.crystal),
            w.optDouble("points", AppStore.user.points.toDouble())
        )
    }

    /**
     * Only 401 and 403 count. Logout is posted to the main thread, and true tells the caller to
     * stop processing the reply.
     */
    private fun handleAuth(code: Int): Boolean {
        if (code == 401 || code == 403) { main.post { logout() }; return true }
        return false
    }

    /**
     * GET request that carries the token as a Bearer header.
     */
    private fun authedGet(url: String): Request =
        Request.Builder().url(url).header("Authorization", "Bearer $token").get().build()

    // --- 增量云同步（本地优先）---
    /**
     * 本地变更时把 payload 推给后端记快照(LWW)。
     * [ts] 非 0 时使用调用方给定的时间戳，否则取 nextSyncTs。
     */
    fun pushSyncAsync(kind: String, payload: Any, ts: Long = 0) {
        // Kinds outside syncKinds are ignored.
        if (!loggedIn || kind !in syncKinds) return
        // A zero or negative ts falls back to nextSyncTs.
        val t = if (ts > 0) ts else nextSyncTs()
        Thread {
            try {
                val body = JSONObject().put("token", token).put("kind", kind)
                    .put("payload", payload).put("ts", t)
                val req = Request.Builder().url("$BASE/sync").header("Authorization", "Bearer $token")
                    .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
                client.newCall(req).execute().use { r -> if (handleAuth(r.code)) return@use
                    if (r.isSuccessful) {
                        // 用服务端返回的 ts 推进本地时间戳
                        val srvTs = JSONObject(r.body?.string().orEmpty()).optLong("ts", 0)
                        // syncTs only moves forward here, and save persists it.
                        if (srvTs > syncTs) { syncTs = srvTs; save() }
                    }
                }
            } catch (_: Throwable) {}
        }.apply { isDaemon = true; start() }
    }
    /**
     * Never goes backwards: with syncTs=2000 and a clock reading of 1500, it returns 2000.
     */
    private fun nextSyncTs(): Long { syncTs = maxOf(syncTs, System.currentTimeMillis()); return syncTs }

    /** 只推送单条记录的操作记录 */
    fun pushOperateLsAsync(recordId: String, one: Any) {
        if (!loggedIn) return
        // Wraps the single entry as {recordId: one}, so only that record is sent.
        pushSyncAsync("operateLs", JSONObject().put(recordId, one), nextSyncTs())
    }

    /** 全量推送各同步种类；operateLs 按单条推送，这里跳过 */
    fun pushAllSync() {
        if (!loggedIn) return
        // One timestamp is shared by all kinds pushed in this batch.
        val t = nextSyncTs()
        for (k in syncKinds) {
            if (k == "operateLs") continue
            // A kind with no exportable data is skipped.
            val p = AppStore.exportSyncPayload(k) ?: continue
            pushSyncAsync(k, p, t)
        }
        save()
    }

    /** 拉取云端快照：云端不旧于本地时覆盖本地 */
    fun pullAllSyncAsync(onDone: (() -> Unit)? = null) {
        // onDone runs immediately when logged out. If a request fails, the reply is rejected, or
        // the snapshot is older than local data, it is never called.
        if (!loggedIn) { onDone?.invoke(); return }
        Thread {
            try {
                val req = authedGet("$BASE/sync")
                client.newCall(req).execute().use { r ->
                    if (handleAuth(r.code)) return@use
                    if (!r.isSuccessful) return@use
                    val j = JSONObject(r.body?.string().orEmpty())
                    if (!j.optBoolean("ok")) return@use
                    val srvTs = j.optLong("ts", 0)
                    val payload = j.optJSONObject("payload") ?: return@use
                    // 用 >= 而非 >：syncTs=0 的新设备也能拉取云端数据
                    if (srvTs >= syncTs) {
                        main.post {
                            for (k in syncKinds) {
                                // Kinds absent from the payload keep their local data.
                                val o = payload.opt(k) ?: continue
                                AppStore.applySyncPayload(k, o)
                            }
                            // srvTs is at least syncTs here, so the timestamp never drops. Both
                            // stores are saved after the payload is applied.
                            syncTs = srvTs; AppStore.save(); save()
                            onDone?.invoke()
                        }
                    }
                }
            } catch (_: Throwable) {}
        }.apply { isDaemon = true; start() }
    }

    /**
     * Persists the profile and syncTs. The wallet seqs and the pending queue are written
     * separately by their own code.
     */
    private fun save() = sp?.edit()?.putString("token", token)?.putString("username", username)
        ?.putLong("license_expires", licenseExpiresAt)
        ?.putBoolean("license_expired", expired)
        ?.putString("renew_wechat", renewWechat)
        ?.putLong("sync_ts", syncTs)?.apply()
}
