/*
 * Keeps the app's whole local state in Compose snapshot holders and persists it as one JSON string
 * under a single SharedPreferences key. That state covers the wallet and stats, training records,
 * user content, messages, props, daily claims and per-mode options. init must run first: it binds
 * the preferences, then either decodes the saved blob or seeds defaults, and only then sets
 * loaded. Every mutator changes memory first and then calls save(), which re-encodes everything.
 * Methods that move the wallet take a snapshot of user beforehand and pass it to
 * pushWalletIfChanged, so only the differences are sent. Paired xxxJson/xxxFrom helpers serve both
 * the local blob and the per-category sync payloads exported and applied at the end.
 */
package top.ixredor.feixue.trainer.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import top.ixredor.feixue.trainer.core.ChartPrefs
import top.ixredor.feixue.trainer.core.FxAxisType
import top.ixredor.feixue.trainer.core.FxCandleStyle
import top.ixredor.feixue.trainer.core.FxCloud
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.core.FxResult
import top.ixredor.feixue.trainer.core.FxSide
import top.ixredor.feixue.trainer.core.FxSubIndicator
import top.ixredor.feixue.trainer.core.FxTrade
import top.ixredor.feixue.trainer.core.FxUser
import top.ixredor.feixue.trainer.core.WorkbookStore

/** 本地持久化：SharedPreferences 存一个 JSON 大对象 */
object AppStore {
    /**
     * Preference file name; together with KEY it locates the single string that holds all
     * persisted state.
     */
    private const val SP_NAME = "feixue_state"
    /**
     * Only key ever written. encode() replaces its whole value on each save, so there are no
     * partial updates.
     */
    private const val KEY = "blob"
    /**
     * Bound in init. save() checks isInitialized, so saves made before init are silently skipped
     * instead of throwing.
     */
    private lateinit var sp: SharedPreferences

    /**
     * Backed by mutableStateOf, so Compose readers recompose whenever a new UserState copy is
     * assigned. Only this object may assign it.
     */
    var user by mutableStateOf(UserState()); private set
    /**
     * Newest first (index 0). It is capped at 300 entries by applyResult and mergeRemoteRecords.
     */
    val records = mutableStateListOf<TrainRecord>()
    /** 本地存档是否已加载 */
    var loaded by mutableStateOf(false); private set
    /**
     * Replaced only through updateChart, decode or a "settings" sync payload. Each path assigns a
     * whole new ChartPrefs.
     */
    var chartPrefs by mutableStateOf(ChartPrefs()); private set
    /**
     * New items are inserted at index 0, so the list reads newest first. Items are matched by id
     * for update, removal and sync merge.
     */
    val strategies = mutableStateListOf<Strategy>()
    /**
     * Same newest-first, id-keyed layout as strategies.
     */
    val notes = mutableStateListOf<NoteItem>()
    /**
     * Same newest-first, id-keyed layout. Items are merged by id from the "notes" sync payload.
     */
    val predictions = mutableStateListOf<PredictionItem>()
    /**
     * Filled by addPkRecord at index 0. It is also merged by id from the "notes" sync payload.
     */
    val pkRecords = mutableStateListOf<PkRecord>()
    /**
     * At most one entry per code: toggleWatch removes an existing code instead of duplicating it.
     * A sync merge keeps at most 200 entries.
     */
    val watchlist = mutableStateListOf<WatchItem>()
    /**
     * Holds both seeded local messages and server messages. mergeServerMsgs uses cloudMsgIds to
     * tell the two apart.
     */
    val messages = mutableStateListOf<MsgItem>()
    /** 上次由服务端下发的消息 id（用于区分"服务端已删除的旧消息" vs "本地消息"） */
    val cloudMsgIds = mutableSetOf<Long>()
    /**
     * Seeded with three items when empty. decode treats an empty list as a sign that defaults must
     * be seeded.
     */
    val props = mutableStateListOf<PropItem>()
    /**
     * Keyed by modeId. A missing key falls back to FxMode.Options() defaults in optionsOf.
     */
    val modeOptions = mutableStateMapOf<String, FxMode.Options>()
    /**
     * signDates entries are compared against FxFormat.today() by exact string equality.
     */
    val claimedTasks = mutableStateListOf<String>()     // 格式 "yyyy-MM-dd|taskId"
    val signDates = mutableStateListOf<String>()        // 每日签到日期 yyyy-MM-dd
    /**
     * Newest first, capped at 300 by logCoin. The kind field ("train", "pk", "consume", "sign",
     * "task") decides what todayTrainProfit counts.
     */
    val coinLogs = mutableStateListOf<CoinLog>()        // 雪花币流水（PK/每日榜用）
    /**
     * Outcome of applyResult. In practice only Ok is returned; busted, rich and autoReset carry
     * the flags.
     */
    sealed class SettleFx {
        // autoReset is true only when a VIP went below BUST_LINE and was put back to
        // BUST_RESET_COIN. busted is also true in that case.
        data class Ok(val busted: Boolean, val rich: Boolean, val autoReset: Boolean) : SettleFx()
        data object Busted : SettleFx()
    }

    /**
     * Idempotent: after the first successful run, loaded short-circuits further calls. The
     * application context is used so the preferences do not hold on to an activity. A missing,
     * blank or unparseable blob, or any exception while decoding, falls back to seedDefaults. In
     * that case whatever decode had already filled in stays, and only messages and props are
     * reseeded.
     */
    fun init(ctx: Context) {
        if (loaded) return
        sp = ctx.applicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        val raw = sp.getString(KEY, null)
        if (raw.isNullOrBlank()) seedDefaults() else {
            try { decode(JSONObject(raw)) } catch (_: Exception) { seedDefaults() }
        }
        loaded = true
    }

    /**
     * apply() writes asynchronously, and the whole state is re-serialized on every call, so cost
     * grows with records and their klines.
     */
    fun save() { if (::sp.isInitialized) sp.edit().putString(KEY, encode().toString()).apply() }

    /**
     * Clears messages and props and refills them with fixed defaults, then saves. Any other lists
     * are left untouched. The save here happens before decode finishes restoring kept messages,
     * which is why decode saves again afterwards.
     */
    private fun seedDefaults() {
        // 默认消息
        messages.clear()
        messages += MsgItem(category = "公告", title = "新赛季已开启",
            content = "本季度排行榜已重置，所有训练者的雪花币回归 1 万初始值，历史成绩已归档。祝你在新的赛季雪巅问道。")
        messages += MsgItem(category = "系统", title = "欢迎使用飞雪训练",
            content = "先在「我的 → 行情数据管理」下载标的日K数据，然后回到训练页开启你的第一局双盲训练。")
        messages += MsgItem(category = "服务", title = "免责声明",
            content = "本应用为 K 线模拟训练工具，全部行情为历史数据回放，所有数据均为模拟，不构成任何投资建议。")

        // 道具
        props.clear()
        props += PropItem("reset", "雪花重置卡", "使雪花币恢复至 1 万初始值", 1, 1200)
        props += PropItem("addtime", "加时卡", "PK 对局中为全场增加 30 秒", 0, 500)
        props += PropItem("addbar", "加线卡", "PK 对局中为全场增加 10 根 K 线", 0, 500)
        save()
    }

    // ---------- 用户/金币 ----------
    fun updateUser(block: (UserState) -> UserState) {
        // before is captured before block runs, so pushWalletIfChanged can diff coins, crystal and
        // points between the old and new copies. If block changes neither, nothing is pushed, but
        // the state is still saved.
        val before = user
        user = block(user)
        save()
        pushWalletIfChanged(before, "操作")
    }

    /** 用服务端下发的钱包覆盖本地。变化才写盘。 */
    fun applyServerWallet(coin: Double, crystal: Double, points: Double) {
        // points arrives as a Double but is stored as Int, so the comparison truncates the same
        // way. For example, 12.9 is compared as 12. Unchanged values skip both the copy and the
        // disk write. No push follows, because this data came from the server.
        if (user.snowCoin != coin || user.crystal != crystal || user.points != points.toInt()) {
            user = user.copy(snowCoin = coin, crystal = crystal, points = points.toInt())
            save()
        }
    }

    /** 钱包变化后把增量推服务端。未登录不推 */
    private fun pushWalletIfChanged(before: UserState, reason: String) {
        // Deltas are computed as new minus old. For example, coin going from 10000 to 9500 sends
        // dC = -500. The push happens only if at least one of the three deltas is non-zero.
        if (!FxUser.loggedIn) return
        val dC = user.snowCoin - before.snowCoin
        val dK = user.crystal - before.crystal
        val dP = user.points - before.points
        if (dC != 0.0 || dK != 0.0 || dP != 0) FxUser.pushWalletAsync(dC, dK, dP.toDouble(), reason)
    }

    fun updateChart(block: (ChartPrefs) -> ChartPrefs) { chartPrefs = block(chartPrefs); save() }

    /** 重置账户（清空本地训练/PK/记录等数据） */
    fun reset() {
        // Clears all per-user lists except messages and props, which seedDefaults rebuilds.
        // modeOptions, chartPrefs and cloudMsgIds are left as they were. The wallet is then
        // re-pulled from the server, after the local save.
        user = UserState()
        records.clear(); strategies.clear(); notes.clear(); predictions.clear()
        pkRecords.clear(); watchlist.clear(); claimedTasks.clear()
        signDates.clear(); coinLogs.clear()
        seedDefaults()
        save()
        FxUser.pullWalletAsync(false)   // 重置后从服务端拉回钱包
    }

    // ---------- 训练记录 ----------
    /** 合入服务端拉回的训练记录（按 id 去重、本地没有才加） */
    fun mergeRemoteRecords(remote: List<TrainRecord>) {
        // Records whose id already exists locally are skipped, including duplicates within remote
        // itself, because seen.add returns false the second time. Sorting and trimming run only
        // when something was added, so the oldest (lowest id) entries beyond 300 are the ones
        // dropped.
        if (remote.isEmpty()) return
        val seen = records.map { it.id }.toHashSet()
        var added = 0
        for (r in remote) if (seen.add(r.id)) { records.add(r); added++ }
        if (added > 0) {
            if (records.size > 1) records.sortByDescending { it.id }   // 按 id 降序
            while (records.size > 300) records.removeAt(records.size - 1)
            save()
        }
    }

    /** 结算一局。affectAccount=false 时不计雪花币/训练次数/榜单/统计，但仍照常写入训练记录 */
    fun applyResult(result: FxResult, modeName: String, modeId: String, affectAccount: Boolean = true): SettleFx {
        // newCoin is clamped at 0, so a loss larger than the balance lands on 0, never negative.
        // With affectAccount false, the balance and all counters keep their old values, and only
        // the record is written. totalOpenWin is rounded from count times rate: 5 opens at 0.6 add
        // 3. holdDays adds at least 1: holdRate 0.5 with 4 opens adds 6, and 0 opens adds 1.
        val before = user
        val newCoin = max(0.0, user.snowCoin + result.coinDelta)
        val finalCoin = if (affectAccount) newCoin else user.snowCoin
        var nu = user.copy(
            snowCoin = finalCoin,
            sessions = if (affectAccount) user.sessions + 1 else user.sessions,
            totalOpen = if (affectAccount) user.totalOpen + result.openCount else user.totalOpen,
            totalOpenWin = if (affectAccount) user.totalOpenWin + (result.openCount * result.openWinRate).roundToInt() else user.totalOpenWin,
            totalSeconds = if (affectAccount) user.totalSeconds + result.durationSec else user.totalSeconds,
            holdDays = if (affectAccount) user.holdDays + max(1, (result.holdRate * result.openCount * 3).roundToInt()) else user.holdDays,
        )
        var busted = false
        var reset = false
        // The bust check uses newCoin, the clamped post-settlement balance, not the stored
        // finalCoin. bustTimes rises on every bust, and only VIPs get their balance replaced.
        if (affectAccount && newCoin < BUST_LINE) {
            nu = nu.copy(bustTimes = nu.bustTimes + 1)
            if (nu.vip) {          // VIP 破产自动重置
                nu = nu.copy(snowCoin = BUST_RESET_COIN); busted = true; reset = true
            } else busted = true
        }
        var rich = false
        // The rich check also uses newCoin, so a game that crosses 100,000,000 counts once per
        // settlement.
        if (affectAccount && newCoin >= 100_000_000) { nu = nu.copy(richTimes = nu.richTimes + 1); rich = true }
        user = nu
        // logCoin records user.snowCoin as the balance, so user must already hold the new value
        // here. submitDailyRankIfNeeded below sums coinLogs, so this log must also come before
        // it. With a VIP auto-reset the logged delta is the net change to 10000, not
        // result.coinDelta.
        if (affectAccount) logCoin("$modeName 结算", nu.snowCoin - before.snowCoin, "train")

        // barCount is always stored as 0 here. id and star come from TrainRecord defaults, which
        // are not visible. The new record goes to index 0, so records.first() below is this game.
        records.add(0, TrainRecord(
            modeId = modeId, modeName = modeName,
            name = result.name, code = result.code,
            startDate = result.startDate, endDate = result.endDate,
            barCount = 0, durationSec = result.durationSec,
            coinDelta = result.coinDelta, returnPct = result.returnPct,
            rangePct = result.rangePct, openCount = result.openCount,
            openWinRate = result.openWinRate, holdRate = result.holdRate,
            heavyRate = result.heavyRate, maxDrawdown = result.maxDrawdown,
            profitFactor = result.profitFactor, time = FxFormat.today(),
            trades = result.trades, klines = result.klines, preBars = result.preBars,
        ))
        // At most one record is added per call, so removing a single tail entry keeps the cap at
        // 300.
        if (records.size > 300) records.removeAt(records.size - 1)
        save()
        if (affectAccount) {
            // Server-side submissions run only for games that affect the account. They use nu, the
            // same copy already assigned to user.
            FxCloud.submitAsync(nu.nickname, nu.level.lv, nu.level.title, nu.snowCoin, nu.openWinRate * 100, nu.sessions)
            submitDailyRankIfNeeded()
            FxUser.syncRecordAsync(records.first())   // 只推新增的这一条
            FxUser.pushAllSync()
            pushWalletIfChanged(before, "结算·${modeName}")   // 钱包增量推服务端
        }
        // 有复盘数据（交易或 K 线）时上传本局操作流水
        val sv = records.first()
        // Review data is uploaded even when affectAccount is false, keyed by the record id as a
        // string.
        if (sv.trades.isNotEmpty() || sv.klines.isNotEmpty()) {
            FxUser.pushOperateLsAsync(sv.id.toString(), operateLsOne(sv))
        }
        return SettleFx.Ok(busted, rich, reset)
    }

    /** 使用重置卡：雪花币回到初始 1 万。有库存才能用 */
    fun useResetCard(): Boolean {
        // Nothing changes when there are no cards. Otherwise the balance becomes BUST_RESET_COIN
        // regardless of its current value, and one card is used up. No coin log is written for
        // this change.
        if (user.resetCards <= 0) return false
        val before = user
        user = user.copy(snowCoin = BUST_RESET_COIN, resetCards = user.resetCards - 1)
        save(); pushWalletIfChanged(before, "重置卡重置")
        return true
    }

    /**
     * Only the first record with the id is flipped. An unknown id leaves state untouched and skips
     * the save.
     */
    fun toggleStar(id: Long) {
        val i = records.indexOfFirst { it.id == id }
        if (i >= 0) { records[i] = records[i].copy(star = !records[i].star); save() }
    }

    /**
     * Saves even when no record matched.
     */
    fun removeRecord(id: Long) { records.removeAll { it.id == id }; save() }

    // ---------- 策略 ----------
    fun addStrategy(s: Strategy) { strategies.add(0, s); save() }
    /**
     * Every strategy with that id is removed. The method saves unconditionally.
     */
    fun removeStrategy(id: Long) { strategies.removeAll { it.id == id }; save() }
    /**
     * Replaces the first entry with the same id in place, keeping its position. An unknown id is
     * ignored and nothing is saved.
     */
    fun updateStrategy(s: Strategy) {
        val i = strategies.indexOfFirst { it.id == s.id }
        if (i >= 0) { strategies[i] = s; save() }
    }

    // ---------- 笔记 / 预测 ----------
    fun addNote(n: NoteItem) { notes.add(0, n); save() }
    /**
     * These removals save even when nothing matched.
     */
    fun removeNote(id: Long) { notes.removeAll { it.id == id }; save() }
    fun addPrediction(p: PredictionItem) { predictions.add(0, p); save() }
    fun removePrediction(id: Long) { predictions.removeAll { it.id == id }; save() }

    // ---------- PK ----------
    /** PK 结算：返回本局雪花币实际变化 */
    fun applyPkCoin(delta: Double, title: String): Double {
        // The returned value is the real change after clamping at 0. For example, a balance of 300
        // with delta -500 returns -300. That value, not delta, is logged, and logCoin skips it
        // when it is 0. The daily rank is submitted after logging, so it includes this game.
        val before = user
        val newCoin = max(0.0, user.snowCoin + delta)
        user = user.copy(snowCoin = newCoin)
        save()
        val changed = user.snowCoin - before.snowCoin
        logCoin(title, changed, "pk")
        pushWalletIfChanged(before, "PK结算")
        submitDailyRankIfNeeded()
        return changed
    }

    /** 消耗雪花币，余额不足返回 false */
    fun spendCoin(amount: Double, title: String): Boolean {
        // An amount equal to the balance succeeds and leaves 0. The logged delta is -amount with
        // kind "consume", so spending does not count toward todayTrainProfit.
        if (user.snowCoin < amount) return false
        val before = user
        user = user.copy(snowCoin = user.snowCoin - amount)
        save(); logCoin(title, -amount, "consume"); pushWalletIfChanged(before, title)
        return true
    }
    /**
     * Newest first, and no duplicate check by id.
     */
    fun addPkRecord(r: PkRecord) { pkRecords.add(0, r); save() }

    // ---------- 自选 ----------
    fun toggleWatch(code: String, name: String) {
        // Toggles on code alone. When adding, the given name is stored. When removing, the name is
        // ignored.
        val exist = watchlist.firstOrNull { it.code == code }
        if (exist != null) watchlist.remove(exist) else watchlist.add(WatchItem(code, name))
        save()
    }
    /**
     * Matches on code only, the same key toggleWatch uses.
     */
    fun isWatched(code: String) = watchlist.any { it.code == code }

    /** 把服务端下发的会员状态同步到本地。以服务端为准，变化才写盘 */
    fun applyCloudVip(vip: Boolean, expireMs: Long) {
        // vipExpire becomes "" for non-VIP and "长期" for a non-positive expiry. Otherwise it is a
        // yyyy-MM-dd string in the device's time zone. It is compared as a string, so only a
        // change of day triggers a write.
        val exp = when {
            !vip -> ""
            expireMs <= 0 -> "长期"
            else -> SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(expireMs))
        }
        val u = user
        if (u.vip != vip || u.vipExpire != exp) { user = u.copy(vip = vip, vipExpire = exp); save() }
    }

    // ---------- 消息 ----------
    fun markAllRead() { for (i in messages.indices) messages[i] = messages[i].copy(read = true); save() }

    /**
     * 把服务端消息合并进本地消息(与本地消息共存)：
     *  - 先移除"上次来自服务端、这次服务端已不再下发"的消息
     *  - 再按服务端 id 覆盖/追加，保留已读状态
     */
    fun mergeServerMsgs(list: List<MsgItem>) {
        // Suppose cloudMsgIds is {5,6}, local seeded messages have other ids, and the server now
        // sends ids {6,7}. Then 5 is dropped and the seeded ones stay. 6 keeps its read flag, 7
        // arrives unread, and the list then starts 7, 6 followed by the older local ones.
        val serverIds = list.map { it.id }.toSet()
        // 旧的云端消息里，服务端没再发的 → 删
        messages.removeAll { it.id in cloudMsgIds && it.id !in serverIds }
        // 现存云端消息保留其已读状态
        val readMap = messages.filter { it.id in serverIds }.associate { it.id to it.read }
        // The old copies of server messages are removed so the server's content replaces them
        // instead of duplicating them.
        messages.removeAll { it.id in serverIds }
        // Inserting at 0 in descending id order leaves the highest id last inserted, so it ends up
        // first.
        for (m in list.sortedByDescending { it.id })
            messages.add(0, m.copy(read = readMap[m.id] ?: false))
        cloudMsgIds.clear(); cloudMsgIds.addAll(serverIds)
        save()
    }

    /**
     * Counts both local and server messages.
     */
    fun unreadCount() = messages.count { !it.read }

    // ---------- 任务 ----------
    fun claimTask(id: String) { if (id !in claimedTasks) { claimedTasks.add(id); save() } }

    // ---------- 签到 / 任务领奖 ----------
    fun signedToday(): Boolean = FxFormat.today() in signDates

    /** 连续签到天数（从今天往回数，中断即止） */
    fun signStreak(): Int {
        // If today is not signed, counting starts at yesterday, so an unbroken run up to yesterday
        // still counts. The loop stops at the first missing day or after 400 days. The dates are
        // formatted with the device calendar and must match the strings that FxFormat.today()
        // stores.
        val cal = Calendar.getInstance()
        if (!signedToday()) cal.add(Calendar.DAY_OF_MONTH, -1)   // 今天没签，从昨天算连续
        var n = 0
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        while (n < 400) {
            val d = fmt.format(cal.time)
            if (d in signDates) { n++; cal.add(Calendar.DAY_OF_MONTH, -1) } else break
        }
        return n
    }

    /** 每日签到：返回本次获得的雪花币，已签到返回 -1。阶梯奖励 + 积分 + 7 天送重置卡 */
    fun signIn(): Int {
        // The streak is read before today is added, so it measures the days before this sign-in.
        // Rewards cycle every 7 days. A streak of 0 gives 100 on day 1, and a streak of 6 gives
        // 700 plus a reset card on day 7. A streak of 7 wraps back to 100 on day 8.
        if (signedToday()) return -1
        val before = user
        val continuous = signStreak()             // 签到前的连续天数
        val gain = ((continuous) % 7 + 1) * 100  // 100~700 递增，第 7 天满档
        signDates.add(FxFormat.today())
        val dayNo = continuous + 1
        user = user.copy(
            snowCoin = user.snowCoin + gain,
            points = user.points + 10,
            resetCards = if (dayNo % 7 == 0) user.resetCards + 1 else user.resetCards,   // 7 天送重置卡
        )
        logCoin("每日签到 · 第${dayNo}天", gain.toDouble(), "sign")
        save(); pushWalletIfChanged(before, "每日签到")
        return gain
    }

    /**
     * Entries are stored as "date|id", so a claim made yesterday does not count today.
     */
    fun taskClaimed(id: String): Boolean = "${FxFormat.today()}|$id" in claimedTasks

    /** 完成任务领奖：返回是否成功领取（当日同任务只能领一次） */
    fun claimTaskReward(id: String, coin: Int, point: Int = 0): Boolean {
        // A successful claim adds both coin and point. The log records only coin, and is skipped
        // when coin is 0.
        if (taskClaimed(id)) return false
        val before = user
        claimedTasks.add("${FxFormat.today()}|$id")
        user = user.copy(snowCoin = user.snowCoin + coin, points = user.points + point)
        logCoin("完成任务奖励", coin.toDouble(), "task")
        save(); pushWalletIfChanged(before, "任务奖励")
        return true
    }

    // ---------- 雪花币流水 ----------
    private fun logCoin(title: String, delta: Double, kind: String) {
        // Must run after user holds the new balance, because balance is read from user.snowCoin.
        // Zero deltas are not logged. The oldest entries beyond 300 are dropped, which also limits
        // how far back todayTrainProfit can see.
        if (delta == 0.0) return
        coinLogs.add(0, CoinLog(title = title, delta = delta, balance = user.snowCoin, kind = kind))
        while (coinLogs.size > 300) coinLogs.removeAt(coinLogs.size - 1)
    }

    /** 今日训练+PK 雪花币盈亏合计（每日榜成绩） */
    fun todayTrainProfit(): Double {
        // Sums only "train" and "pk" entries whose timestamp falls on today. For example, +200
        // from training and -50 from PK give 150, while sign-in and task rewards are excluded.
        val d = FxFormat.today()
        return coinLogs.filter { (it.kind == "train" || it.kind == "pk") && FxFormat.dayOf(it.time) == d }
            .sumOf { it.delta }
    }

    /** 上报每日榜成绩 */
    private fun submitDailyRankIfNeeded() {
        // Submitted on every call, even when the profit is 0.
        val p = todayTrainProfit()
        FxCloud.submitDailyAsync(user.nickname, p, user.level.lv, user.level.title)
    }

    // ---------- JSON 编解码 ----------
    private fun encode(): JSONObject {
        // Every list is written in its in-memory order, so the newest-first order survives a round
        // trip. Watch items and coin logs use inline short keys. The other types go through the
        // helper pairs below.
        val o = JSONObject()
        o.put("user", userJson(user))
        o.put("chart", chartJson(chartPrefs))
        o.put("records", JSONArray().apply { records.forEach { put(recordJson(it)) } })
        o.put("strategies", JSONArray().apply { strategies.forEach { put(strategyJson(it)) } })
        o.put("notes", JSONArray().apply { notes.forEach { put(noteJson(it)) } })
        o.put("predictions", JSONArray().apply { predictions.forEach { put(predJson(it)) } })
        o.put("pk", JSONArray().apply { pkRecords.forEach { put(pkJson(it)) } })
        o.put("watch", JSONArray().apply { watchlist.forEach { put(JSONObject().put("c", it.code).put("n", it.name)) } })
        o.put("messages", JSONArray().apply { messages.forEach { put(msgJson(it)) } })
        o.put("cloudMsgIds", JSONArray().apply { cloudMsgIds.forEach { put(it) } })
        o.put("props", JSONArray().apply { props.forEach { put(propJson(it)) } })
        o.put("claimed", JSONArray().apply { claimedTasks.forEach { put(it) } })
        o.put("sign", JSONArray().apply { signDates.forEach { put(it) } })
        o.put("coinLogs", JSONArray().apply { coinLogs.forEach { put(JSONObject().put("t", it.time).put("ti", it.title).put("d", it.delta).put("b", it.balance).put("k", it.kind)) } })
        val mo = JSONObject()
        modeOptions.forEach { (k, v) -> mo.put(k, optionsJson(v)) }
        o.put("modeOptions", mo)
        return o
    }

    /**
     * Each list is cleared before being filled, so missing arrays leave it empty rather than
     * stale. Missing user or chart objects keep the current values. getJSONObject and getString
     * throw on malformed entries, and init catches that and falls back to seedDefaults.
     */
    private fun decode(o: JSONObject) {
        o.optJSONObject("user")?.let { user = userFrom(it) }
        o.optJSONObject("chart")?.let { chartPrefs = chartFrom(it) }
        records.clear(); o.optJSONArray("records")?.let { a -> for (i in 0 until a.length()) records.add(recordFrom(a.getJSONObject(i))) }
        strategies.clear(); o.optJSONArray("strategies")?.let { a -> for (i in 0 until a.length()) strategies.add(strategyFrom(a.getJSONObject(i))) }
        notes.clear(); o.optJSONArray("notes")?.let { a -> for (i in 0 until a.length()) notes.add(noteFrom(a.getJSONObject(i))) }
        predictions.clear(); o.optJSONArray("predictions")?.let { a -> for (i in 0 until a.length()) predictions.add(predFrom(a.getJSONObject(i))) }
        pkRecords.clear(); o.optJSONArray("pk")?.let { a -> for (i in 0 until a.length()) pkRecords.add(pkFrom(a.getJSONObject(i))) }
        watchlist.clear(); o.optJSONArray("watch")?.let { a -> for (i in 0 until a.length()) { val w = a.getJSONObject(i); watchlist.add(WatchItem(w.optString("c"), w.optString("n"))) } }
        messages.clear(); o.optJSONArray("messages")?.let { a -> for (i in 0 until a.length()) messages.add(msgFrom(a.getJSONObject(i))) }
        cloudMsgIds.clear(); o.optJSONArray("cloudMsgIds")?.let { a -> for (i in 0 until a.length()) cloudMsgIds.add(a.getLong(i)) }
        props.clear(); o.optJSONArray("props")?.let { a -> for (i in 0 until a.length()) props.add(propFrom(a.getJSONObject(i))) }
        claimedTasks.clear(); o.optJSONArray("claimed")?.let { a -> for (i in 0 until a.length()) claimedTasks.add(a.getString(i)) }
        signDates.clear(); o.optJSONArray("sign")?.let { a -> for (i in 0 until a.length()) signDates.add(a.getString(i)) }
        coinLogs.clear(); o.optJSONArray("coinLogs")?.let { a -> for (i in 0 until a.length()) { val j = a.getJSONObject(i); coinLogs.add(CoinLog(j.optLong("t"), j.optString("ti"), j.optDouble("d"), j.optDouble("b"), j.optString("k", "train"))) } }
        modeOptions.clear(); o.optJSONObject("modeOptions")?.let { mo -> mo.keys().forEach { k -> modeOptions[k] = optionsFrom(mo.getJSONObject(k)) } }
        // 存档里没有道具时补上默认数据
        // seedDefaults also resets the messages, so decoded ones are put back and saved again.
        if (props.isEmpty()) { val kept = messages.toList(); seedDefaults(); if (kept.isNotEmpty()) { messages.clear(); messages += kept; save() } }
    }

    /**
     * Key names here must match userFrom exactly. Some keys differ from the property names, such
     * as invite, frozen, rich and bust.
     */
    private fun userJson(u: UserState) = JSONObject().apply {
        put("nickname", u.nickname); put("motto", u.motto); put("invite", u.inviteCode)
        put("snowCoin", u.snowCoin); put("crystal", u.crystal); put("frozen", u.crystalFrozen); put("points", u.points); put("vip", u.vip); put("vipExpire", u.vipExpire)
        put("sessions", u.sessions); put("pkSessions", u.pkSessions); put("pkWin", u.pkWin)
        put("totalOpen", u.totalOpen); put("totalOpenWin", u.totalOpenWin)
        put("rich", u.richTimes); put("bust", u.bustTimes); put("holdDays", u.holdDays)
        put("totalSeconds", u.totalSeconds); put("totalBars", u.totalBars)
        put("hideData", u.hideData); put("resetCards", u.resetCards); put("luck", u.luck)
        put("fans", u.fans); put("follows", u.follows)
        put("phone", u.phone); put("idVerified", u.idVerified); put("darkSkin", u.darkSkin)
        put("vibrate", u.vibrate); put("playSpeed", u.playSpeed); put("btnAlpha", u.btnAlpha); put("upIsRed", u.upIsRed)
    }
    /**
     * Each field falls back to the matching default from a fresh UserState, so older blobs missing
     * newer keys still load. Arguments are positional and must stay in the UserState constructor's
     * order.
     */
    private fun userFrom(o: JSONObject): UserState {
        val d = UserState()
        fun s(k: String, def: String): String = o.optString(k, def)
        fun db(k: String, def: Double) = o.optDouble(k, def)
        fun i(k: String, def: Int) = o.optInt(k, def)
        fun b(k: String, def: Boolean) = o.optBoolean(k, def)
        return UserState(s("nickname", d.nickname), s("motto", d.motto), s("invite", d.inviteCode),
            db("snowCoin", d.snowCoin), db("crystal", d.crystal), db("frozen", d.crystalFrozen), i("points", d.points), b("vip", d.vip), s("vipExpire", d.vipExpire),
            i("sessions", d.sessions), i("pkSessions", d.pkSessions), i("pkWin", d.pkWin), i("totalOpen", d.totalOpen), i("totalOpenWin", d.totalOpenWin),
            i("rich", d.richTimes), i("bust", d.bustTimes), i("holdDays", d.holdDays), i("totalSeconds", d.totalSeconds), i("totalBars", d.totalBars),
            b("hideData", d.hideData), i("resetCards", d.resetCards), i("luck", d.luck),
            i("fans", d.fans), i("follows", d.follows),
            s("phone", d.phone), b("idVerified", d.idVerified), b("darkSkin", d.darkSkin),
            b("vibrate", d.vibrate), db("playSpeed", d.playSpeed), db("btnAlpha", d.btnAlpha), b("upIsRed", d.upIsRed))
    }

    /**
     * Enums are stored by name. maPeriods and subs are stored as arrays.
     */
    private fun chartJson(c: ChartPrefs) = JSONObject().apply {
        put("style", c.style.name); put("axis", c.axisType.name); put("init", c.initCount)
        put("rm", c.rightMargin); put("wm", c.watermark); put("cost", c.costLine); put("last", c.lastLine); put("lim", c.limitColor)
        put("ma", c.maMain); put("map", JSONArray().apply { c.maPeriods.forEach { put(it) } })
        put("subs", JSONArray().apply { c.subs.forEach { put(it.name) } })
    }
    /**
     * Unknown enum names fall back to defaults instead of failing. For subs, unknown names are
     * dropped, and an all-unknown or empty list reverts to the defaults. For MA periods,
     * [5,1,10,5,300,20,60] keeps values in 2..250, removes duplicates and takes four:
     * [5,10,20,60].
     */
    private fun chartFrom(o: JSONObject): ChartPrefs {
        val d = ChartPrefs()
        val subs = o.optJSONArray("subs")?.let { a -> (0 until a.length()).mapNotNull { runCatching { FxSubIndicator.valueOf(a.getString(it)) }.getOrNull() }.ifEmpty { null } } ?: d.subs
        val maps = o.optJSONArray("map")?.let { a -> (0 until a.length()).map { a.optInt(it) }.filter { it in 2..250 }.distinct().take(4).ifEmpty { null } } ?: d.maPeriods
        return ChartPrefs(
            style = runCatching { FxCandleStyle.valueOf(o.optString("style", d.style.name)) }.getOrDefault(d.style),
            axisType = runCatching { FxAxisType.valueOf(o.optString("axis", d.axisType.name)) }.getOrDefault(d.axisType),
            initCount = o.optInt("init", d.initCount),
            rightMargin = o.optBoolean("rm", d.rightMargin), watermark = o.optBoolean("wm", d.watermark),
            costLine = o.optBoolean("cost", d.costLine), lastLine = o.optBoolean("last", d.lastLine), limitColor = o.optBoolean("lim", d.limitColor),
            maMain = o.optBoolean("ma", d.maMain), maPeriods = maps, subs = subs,
        )
    }

    // 紧凑编码（短键 + 数组行）
    private fun recordJson(r: TrainRecord) = JSONObject().apply {
        // The preBars, trades and klines keys are written only when there is review data.
        // recordFrom reads missing arrays as empty lists and a missing "pb" as 0.
        put("id", r.id); put("modeId", r.modeId); put("modeName", r.modeName)
        put("name", r.name); put("code", r.code); put("start", r.startDate); put("end", r.endDate)
        put("bars", r.barCount); put("dur", r.durationSec); put("delta", r.coinDelta); put("ret", r.returnPct)
        put("range", r.rangePct); put("open", r.openCount); put("win", r.openWinRate); put("hold", r.holdRate)
        put("heavy", r.heavyRate); put("dd", r.maxDrawdown); put("pf", r.profitFactor); put("star", r.star); put("time", r.time)
        if (r.trades.isNotEmpty() || r.klines.isNotEmpty()) { put("pb", r.preBars); put("tr", tradesJson(r.trades)); put("kl", klinesJson(r.klines)) }
    }
    /**
     * Every field uses optX without a default, so a missing key becomes 0, 0.0, false or an empty
     * string.
     */
    private fun recordFrom(o: JSONObject) = TrainRecord(
        id = o.optLong("id"),
        modeId = o.optString("modeId"), modeName = o.optString("modeName"),
        name = o.optString("name"), code = o.optString("code"),
        startDate = o.optString("start"), endDate = o.optString("end"),
        barCount = o.optInt("bars"), durationSec = o.optInt("dur"),
        coinDelta = o.optDouble("delta"), returnPct = o.optDouble("ret"),
        rangePct = o.optDouble("range"), openCount = o.optInt("open"),
        openWinRate = o.optDouble("win"), holdRate = o.optDouble("hold"),
        heavyRate = o.optDouble("heavy"), maxDrawdown = o.optDouble("dd"),
        profitFactor = o.optDouble("pf"), star = o.optBoolean("star"),
        time = o.optString("time"),
        trades = tradesFrom(o.optJSONArray("tr")), klines = klinesFrom(o.optJSONArray("kl")), preBars = o.optInt("pb"),
    )

    // 交易紧凑数组化：[barIndex,date,side(0买/1卖),price,units,amount,fee,realized,win(0/1)]
    private fun tradesJson(list: List<FxTrade>): JSONArray = JSONArray().apply {
        // Each trade becomes a nine-slot array in a fixed order. tradesFrom reads it back by
        // index, so both sides must change together.
        list.forEach { t ->
            put(JSONArray().apply {
                put(t.barIndex); put(t.date); put(if (t.side == FxSide.BUY) 0 else 1)
                put(t.price); put(t.units); put(t.amount); put(t.fee); put(t.realized); put(if (t.win) 1 else 0)
            })
        }
    }
    /**
     * Rows that are not arrays, or that have fewer than nine slots, are skipped rather than
     * failing the whole record. Side 0 maps to BUY and any other value to SELL.
     */
    private fun tradesFrom(a: JSONArray?): List<FxTrade> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { i ->
            val t = a.optJSONArray(i) ?: return@mapNotNull null
            if (t.length() < 9) return@mapNotNull null
            FxTrade(
                barIndex = t.optInt(0), date = t.optString(1),
                side = if (t.optInt(2) == 0) FxSide.BUY else FxSide.SELL,
                price = t.optDouble(3), units = t.optDouble(4), amount = t.optDouble(5),
                fee = t.optDouble(6), realized = t.optDouble(7), win = t.optInt(8) == 1,
            )
        }

    // K 线紧凑数组化：[date,open,close,high,low,volume]
    private fun klinesJson(list: List<KLine>): JSONArray = JSONArray().apply {
        // Six slots per bar, in the order date, open, close, high, low, volume. klinesFrom reads
        // them back positionally.
        list.forEach { k -> put(JSONArray().apply { put(k.date); put(k.open); put(k.close); put(k.high); put(k.low); put(k.volume) }) }
    }
    /**
     * Rows shorter than six slots are dropped. Values are passed positionally to KLine, so the
     * order must match its constructor.
     */
    private fun klinesFrom(a: JSONArray?): List<KLine> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { i ->
            val k = a.optJSONArray(i) ?: return@mapNotNull null
            if (k.length() < 6) return@mapNotNull null
            KLine(k.optString(0), k.optDouble(1), k.optDouble(2), k.optDouble(3), k.optDouble(4), k.optDouble(5))
        }

    /**
     * Shared by strategies and PK records for their string lists.
     */
    private fun jarr(list: List<String>) = JSONArray().apply { list.forEach { put(it) } }
    /**
     * getString throws on a missing or null index, unlike the opt readers used elsewhere.
     */
    private fun strList(a: JSONArray?): List<String> = if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }

    /**
     * Condition lists are stored under short keys, and createdAt is stored as "at".
     */
    private fun strategyJson(s: Strategy) = JSONObject().apply {
        put("id", s.id); put("name", s.name); put("desc", s.desc); put("market", s.market); put("period", s.period); put("isMain", s.isMain); put("auto", s.autoCheck)
        put("buy", jarr(s.buyConds)); put("sell", jarr(s.sellConds)); put("hold", jarr(s.holdConds)); put("idle", jarr(s.idleConds)); put("at", s.createdAt)
    }
    /**
     * A missing market or period falls back to "不限" or "短线".
     */
    private fun strategyFrom(o: JSONObject) = Strategy(
        id = o.optLong("id"), name = o.optString("name"), desc = o.optString("desc"),
        market = o.optString("market", "不限"), period = o.optString("period", "短线"), isMain = o.optBoolean("isMain"), autoCheck = o.optBoolean("auto"),
        buyConds = strList(o.optJSONArray("buy")), sellConds = strList(o.optJSONArray("sell")),
        holdConds = strList(o.optJSONArray("hold")), idleConds = strList(o.optJSONArray("idle")), createdAt = o.optLong("at"),
    )

    /**
     * position, emotion and visibility use the short keys pos, emo and vis.
     */
    private fun noteJson(n: NoteItem) = JSONObject().apply {
        put("id", n.id); put("type", n.type); put("title", n.title); put("content", n.content)
        put("symbol", n.symbol); put("pos", n.position); put("emo", n.emotion); put("vis", n.visibility)
        put("sid", n.strategyId); put("score", n.score); put("at", n.createdAt)
    }
    /**
     * Defaults for position, emotion and visibility apply only when the key is absent.
     */
    private fun noteFrom(o: JSONObject) = NoteItem(
        id = o.optLong("id"), type = o.optString("type"), title = o.optString("title"),
        content = o.optString("content"), symbol = o.optString("symbol"),
        position = o.optString("pos", "空仓"), emotion = o.optString("emo", "平静"),
        visibility = o.optString("vis", "仅自己"), strategyId = o.optLong("sid"),
        score = o.optInt("score"), createdAt = o.optLong("at"),
    )

    /**
     * ep is written only when endPrice is non-null, so predFrom can use has("ep") to restore null.
     */
    private fun predJson(p: PredictionItem) = JSONObject().apply {
        put("id", p.id); put("name", p.name); put("code", p.code); put("dir", p.direction)
        put("basis", p.basis); put("pd", p.predictDate); put("days", p.targetDays)
        put("sp", p.startPrice); p.endPrice?.let { put("ep", it) }; put("at", p.createdAt)
    }
    /**
     * A missing dir defaults to "看涨", and a missing days value defaults to 5.
     */
    private fun predFrom(o: JSONObject) = PredictionItem(
        id = o.optLong("id"), name = o.optString("name"), code = o.optString("code"),
        direction = o.optString("dir", "看涨"), basis = o.optString("basis"),
        predictDate = o.optString("pd"), targetDays = o.optInt("days", 5),
        startPrice = o.optDouble("sp"), endPrice = if (o.has("ep")) o.optDouble("ep") else null,
        createdAt = o.optLong("at"),
    )

    /**
     * opp holds the opponent list, and or/mr hold the two returns.
     */
    private fun pkJson(r: PkRecord) = JSONObject().apply {
        put("id", r.id); put("kind", r.kind); put("room", r.room); put("base", r.base)
        put("opp", jarr(r.opponents)); put("mr", r.myReturn); put("or", r.oppReturn)
        put("delta", r.delta); put("fee", r.fee); put("res", r.result); put("at", r.createdAt)
    }
    /**
     * A missing base defaults to 1000, and a missing result defaults to "平".
     */
    private fun pkFrom(o: JSONObject) = PkRecord(
        id = o.optLong("id"), kind = o.optString("kind"), room = o.optString("room"),
        base = o.optInt("base", 1000), opponents = strList(o.optJSONArray("opp")),
        myReturn = o.optDouble("mr"), oppReturn = o.optDouble("or"),
        delta = o.optDouble("delta"), fee = o.optDouble("fee"),
        result = o.optString("res", "平"), createdAt = o.optLong("at"),
    )

    /**
     * The read flag is persisted, so mergeServerMsgs can carry it forward across restarts.
     */
    private fun msgJson(m: MsgItem) = JSONObject().apply {
        put("id", m.id); put("cat", m.category); put("title", m.title); put("content", m.content)
        put("read", m.read); put("at", m.createdAt)
    }
    /**
     * Arguments are positional in MsgItem's constructor order: id, category, title, content, read,
     * createdAt.
     */
    private fun msgFrom(o: JSONObject) = MsgItem(
        o.optLong("id"), o.optString("cat"), o.optString("title"), o.optString("content"),
        o.optBoolean("read"), o.optLong("at"),
    )

    /**
     * count and price are stored as plain ints.
     */
    private fun propJson(p: PropItem) = JSONObject().apply {
        put("id", p.id); put("name", p.name); put("desc", p.desc); put("count", p.count); put("price", p.price)
    }
    /**
     * Positional arguments: id, name, desc, count, price.
     */
    private fun propFrom(o: JSONObject) = PropItem(
        o.optString("id"), o.optString("name"), o.optString("desc"), o.optInt("count"), o.optInt("price"),
    )

    /**
     * Short keys here must match optionsFrom. Only splitLv is written; the boolean "split" key is
     * never written.
     */
    private fun optionsJson(o: FxMode.Options) = JSONObject().apply {
        put("vibrate", o.vibrate); put("landscape", o.landscape); put("splitLv", o.splitLevel)
        put("sameKey", o.sameKey); put("autoSkip", o.autoSkip); put("wmDaily", o.weekMonthDaily)
        put("pauseOpen", o.pauseAtOpen); put("coinRatio", o.coinRatio); put("autoNext", o.autoNext)
        put("rmSt", o.removeSt); put("timeRange", o.timeRange); put("market", o.market); put("boards", o.limitBoards)
        put("levOn", o.leverageOn); put("lev", o.leverage); put("sp", o.stopProfitPct); put("sl", o.stopLossPct)
        put("autoSell", o.autoSellAtEnd); put("fee", o.feeRate)
    }
    /**
     * Each field falls back to FxMode.Options() defaults. splitLevel reads the old boolean "split"
     * only when splitLv is absent, mapping true to 2, and then clamps to 1..5. coinRatio is
     * clamped to 0.05..1.0, so 0 becomes 0.05 and 2 becomes 1.0.
     */
    private fun optionsFrom(o: JSONObject): FxMode.Options {
        val d = FxMode.Options()
        return FxMode.Options(
            vibrate = o.optBoolean("vibrate", d.vibrate), landscape = o.optBoolean("landscape", d.landscape),
            splitLevel = o.optInt("splitLv", if (o.optBoolean("split", false)) 2 else d.splitLevel).coerceIn(1, 5),
            sameKey = o.optBoolean("sameKey", d.sameKey),
            autoSkip = o.optBoolean("autoSkip", d.autoSkip), weekMonthDaily = o.optBoolean("wmDaily", d.weekMonthDaily),
            pauseAtOpen = o.optBoolean("pauseOpen", d.pauseAtOpen), coinRatio = o.optDouble("coinRatio", d.coinRatio).coerceIn(0.05, 1.0),
            autoNext = o.optBoolean("autoNext", d.autoNext), removeSt = o.optBoolean("rmSt", d.removeSt),
            timeRange = o.optString("timeRange", d.timeRange), market = o.optString("market", d.market),
            limitBoards = o.optString("boards", d.limitBoards),
            leverageOn = o.optBoolean("levOn", d.leverageOn), leverage = o.optDouble("lev", d.leverage),
            stopProfitPct = o.optDouble("sp", d.stopProfitPct), stopLossPct = o.optDouble("sl", d.stopLossPct),
            autoSellAtEnd = o.optBoolean("autoSell", d.autoSellAtEnd), feeRate = o.optDouble("fee", d.feeRate),
        )
    }

    // ---------- 模式设置（按 modeId 持久） ----------
    fun optionsOf(modeId: String): FxMode.Options = modeOptions[modeId] ?: FxMode.Options()
    /**
     * Replaces the whole Options object for the mode, then persists everything.
     */
    fun setOptions(modeId: String, o: FxMode.Options) { modeOptions[modeId] = o; save() }

    // ---------- 服务端同步 ----------

    /** 导出某一类数据作为同步 payload */
    fun exportSyncPayload(kind: String): Any? = when (kind) {
        "watchlist" -> JSONArray().apply { watchlist.forEach { put(JSONObject().put("id", it.code).put("c", it.code).put("n", it.name)) } }
        "notes" -> JSONObject().apply {
            // The "notes" payload bundles strategies, notes, predictions and PK records. The
            // "notes" branch of applySyncPayload splits it back out with mergeById.
            put("strategies", JSONArray().apply { strategies.forEach { put(strategyJson(it)) } })
            put("notes", JSONArray().apply { notes.forEach { put(noteJson(it)) } })
            put("predictions", JSONArray().apply { predictions.forEach { put(predJson(it)) } })
            put("pk", JSONArray().apply { pkRecords.forEach { put(pkJson(it)) } })
        }
        "stats" -> JSONObject().apply {   // 成绩统计，按赛季键存
            // Stats are nested under the current season key, so each season's numbers sit under
            // their own key.
            val sk = FxCloud.season()
            put(sk, JSONObject().apply {
                put("sessions", user.sessions); put("pkSessions", user.pkSessions); put("pkWin", user.pkWin)
                put("totalOpen", user.totalOpen); put("totalOpenWin", user.totalOpenWin)
                put("holdDays", user.holdDays); put("totalSeconds", user.totalSeconds)
                put("totalBars", user.totalBars); put("rich", user.richTimes); put("bust", user.bustTimes)
            })
        }
        "wbProgress" -> WorkbookStore.exportJson()   // 作业工坊进度
        "settings" -> JSONObject().apply {
            put("chart", chartJson(chartPrefs))
            put("modeOptions", JSONObject().apply { modeOptions.forEach { (k, v) -> put(k, optionsJson(v)) } })
            put("hideData", user.hideData); put("upIsRed", user.upIsRed)
        }
        "operateLs" -> JSONObject().apply {   // 每局操作流水：{ recordId: {t,k,pb,m} }，最多 60 局
            // Only records with review data are exported, at most 60. Because records are newest
            // first, these are the 60 most recent, keyed by the record id as a string.
            records.filter { it.trades.isNotEmpty() || it.klines.isNotEmpty() }.take(60)
                .forEach { put("${it.id}", operateLsOne(it)) }
        }
        else -> null
    }

    /** 单局操作流水：紧凑交易 + K 线 + 前置根数 + 元数据（名称/代码/模式/区间/收益/开仓数） */
    private fun operateLsOne(r: TrainRecord) = JSONObject().apply {
        // Produces the same compact arrays as recordJson, plus an "m" object of display metadata.
        // The same builder is used for the single upload in applyResult.
        put("t", tradesJson(r.trades)); put("k", klinesJson(r.klines)); put("pb", r.preBars)
        put("m", JSONObject().apply {
            put("n", r.name); put("c", r.code); put("md", r.modeName)
            put("s", r.startDate); put("e", r.endDate)
            put("ret", r.returnPct); put("delta", r.coinDelta); put("open", r.openCount)
        })
    }

    /** 把某一类同步 payload 并入本地 */
    fun applySyncPayload(kind: String, payload: Any) {
        // Unknown kinds are ignored, and so are payloads of the wrong JSON type. None of the
        // branches calls save(), so the merged data reaches disk only at the next save elsewhere.
        // "stats" and "operateLs" have no import branch.
        when (kind) {
            "watchlist" -> {
                // Local entries go into the map first and remote entries then overwrite by code.
                // Existing codes keep their original position, and new codes are appended after
                // them.
                val arr = payload as? JSONArray ?: return
                val merged = LinkedHashMap<String, WatchItem>()
                watchlist.forEach { merged[it.code] = it }
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Prefers "id" and falls back to "c". Blank codes are skipped.
                    val code = o.optString("id").ifBlank { o.optString("c") }
                    if (code.isNotBlank()) merged[code] = WatchItem(code, o.optString("n"))
                }
                // Keeps the first 200 in merge order, so entries that are only remote and come
                // later are the ones cut.
                watchlist.clear(); watchlist.addAll(merged.values.take(200))
            }
            "notes" -> {
                val o = payload as? JSONObject ?: return
                // Only items with unseen ids are appended. Local items with the same id are never
                // overwritten by the remote copy.
                mergeById(strategies, o.optJSONArray("strategies"), { strategyFrom(it) }, { it.id })
                mergeById(notes, o.optJSONArray("notes"), { noteFrom(it) }, { it.id })
                mergeById(predictions, o.optJSONArray("predictions"), { predFrom(it) }, { it.id })
                mergeById(pkRecords, o.optJSONArray("pk"), { pkFrom(it) }, { it.id })
            }
            "wbProgress" -> WorkbookStore.importJson(payload)   // 作业工坊进度
            "settings" -> {
                val o = payload as? JSONObject ?: return
                // A missing chart or modeOptions leaves the local value alone. Modes present
                // remotely replace the local ones, and other local modes remain.
                o.optJSONObject("chart")?.let { chartPrefs = chartFrom(it) }
                o.optJSONObject("modeOptions")?.let { mo -> mo.keys().forEach { k -> modeOptions[k] = optionsFrom(mo.getJSONObject(k)) } }
                // Only upIsRed is applied from settings. The exported hideData is not read back.
                user = user.copy(upIsRed = o.optBoolean("upIsRed", user.upIsRed))
            }
        }
    }

    /**
     * Appends parsed items whose id is not already present, and updates the seen set so duplicates
     * inside arr are also skipped. Appending goes to the end, unlike the add* methods that insert
     * at 0. Nothing is removed or reordered.
     */
    private fun <T> mergeById(target: MutableList<T>, arr: JSONArray?, parse: (JSONObject) -> T, idOf: (T) -> Long) {
        if (arr == null) return
        val have = target.map { idOf(it) }.toHashSet()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val item = parse(o)
            if (idOf(item) !in have) { target.add(item); have.add(idOf(item)) }
        }
    }
}
