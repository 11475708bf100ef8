/*
 * Draws the leaderboard screen in Compose. RankScreen holds the board, period, rules-dialog,
 * cloud-list, loading and personal-rank states, fetches from FxCloud in LaunchedEffects, and picks
 * either the cloud rows or MockData rows. It passes those state holders to RankScreenListContent
 * on the LazyColumn's scope, and rankScreenContent then builds the list in a fixed order: header,
 * switches, summary line, own-position item, a podium for the first three rows, the remaining
 * rows, and footnotes. PodiumCard and RankRow each draw one entry, choosing the avatar colour and
 * emoji from the nickname's hash.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.CloudMyRank
import top.ixredor.feixue.trainer.core.FxCloud
import top.ixredor.feixue.trainer.core.FxFormat
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.MockData
import top.ixredor.feixue.trainer.data.RankEntry
import top.ixredor.feixue.trainer.data.UserState
import top.ixredor.feixue.trainer.ui.FxRoute
import top.ixredor.feixue.trainer.ui.components.FxTag
import top.ixredor.feixue.trainer.ui.components.fxPageBg
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

// 三档奖牌渐变色
private val MedalGold = listOf(FxColors.gold, FxColors.goldDeep)
/**
 * Each medal is a two-colour list fed to Brush.linearGradient in PodiumCard; rank 1 uses gold,
 * rank 2 uses silver, and every other rank uses bronze.
 */
private val MedalSilver = listOf(Color(0xFFB8C4D8), Color(0xFF8E9BB2))
private val MedalBronze = listOf(Color(0xFFD89A5A), Color(0xFFB87A3E))

// 头像配色
private val AvatarPalette = listOf(
    0xFF3E93E8,0xFF9B6BEC,0xFFDF9A16,0xFF18A87A,
    0xFFDC4C50,0xFF22A9A0,0xFFE2894A,0xFF5A7A9E,
)
/**
 * Has eight entries, the same count as AvatarPalette, and is indexed only through avatarEmoji.
 */
private val AvatarEmoji = listOf("🦊","🐯","🐼","🦉","🐺","🦅","🐬","🐲")

/**
 * Takes the absolute hash of the name modulo the palette size, so the same nickname always gets
 * the same colour; a hash of 13 picks index 13 % 8 = 5.
 */
private fun avatarColor(seed: String): Color =
    Color(AvatarPalette[kotlin.math.abs(seed.hashCode()) % AvatarPalette.size])
/**
 * Dividing the hash by 7 first decouples the emoji index from the colour index for the same name:
 * a hash of 13 gives colour 5 but emoji 13 / 7 = 1.
 */
private fun avatarEmoji(seed: String): String =
    AvatarEmoji[kotlin.math.abs(seed.hashCode() / 7) % AvatarEmoji.size]

/**
 * Keeps only the digit characters before parsing, so a badge like "x12" becomes 12; a null badge,
 * a badge with no digits, or one too long for Int all give 0.
 */
private fun badgeNum(s: String?): Int = s?.filter { it.isDigit() }?.toIntOrNull() ?: 0
/**
 * Strips thousands separators before parsing, so "1,234.5" becomes 1234.5; any text that still
 * fails to parse counts as 0.0 in the trial-board sort.
 */
private fun wealthNum(s: String): Double = s.replace(",", "").toDoubleOrNull() ?: 0.0

/** 行情榜：标题栏 + 榜单/周期切换 + 用户位置条 + 领奖台 + 名次列表 + 脚注 + 规则弹层。 */
@Composable
fun RankScreen(onBack: () -> Unit, onNavigate: (FxRoute) -> Unit = {}) {
    // The index order is relied on elsewhere: 0 is season and 3 (lastIndex) is daily for the cloud
    // fetch and the summary, and RankScreenHeader repeats the same list.
    val periods = listOf("季榜","月榜","周榜","日榜")
    // The holder itself is passed down so the switch row can write it; `period` only reads it
    // here.
    val periodState = remember { mutableIntStateOf(0) }
    val period by periodState
    // 榜单类型：0 训练收益榜（默认）/ 1 试错英雄榜
    val boardState = remember { mutableIntStateOf(0) }
    val board by boardState
    val boards = listOf("训练收益榜","试错英雄榜")
    val showRulesState = remember { mutableStateOf(false) }
    var showRules by showRulesState

    // 真实排行榜：季榜 / 日榜(period 0 / 3) 走云端；其余周期与试错榜用本地占位。
    // 拉取失败或结果为空 → 回落占位。
    val remote = remember { mutableStateOf<List<RankEntry>?>(null) }
    // 拉榜中标志，供 UI 显示"正在获取在线榜单…"
    val loading = remember { mutableStateOf(false) }
    // 用户位置条：本人季榜与日榜排名，进入页面时拉取一次。
    val mySeasonState = remember { mutableStateOf<CloudMyRank?>(null) }
    var mySeason by mySeasonState
    val myDailyState = remember { mutableStateOf<CloudMyRank?>(null) }
    var myDaily by myDailyState
    // Keyed on Unit, so it runs once per entry into composition; the daily fetch starts only after
    // the season fetch returns, and either result may be null.
    LaunchedEffect(Unit) {
        mySeason = FxCloud.fetchMySeasonRank()
        myDaily = FxCloud.fetchMyDailyRank(FxFormat.today())
    }
    // 季榜(0) / 日榜(3) 且 board==训练榜(0) 才拉真实；其余占位。
    val useCloud = board == 0 && (period == 0 || period == 3)
    // Restarts whenever useCloud or period changes, which cancels a fetch still in flight;
    // changing the board flips useCloud and so also triggers it.
    LaunchedEffect(useCloud, period) {
        if (!useCloud) {
            // Clearing remote on the local path stops an older cloud list from being shown again
            // later.
            remote.value = null; loading.value = false; return@LaunchedEffect
        }
        // Loading is set before the suspending fetch; each restart sets it again, so a cancelled
        // run that never reaches the reset is overwritten.
        loading.value = true
        // Both branches ask for 50 entries; a null result leaves remote null, and baseRows then
        // falls back to MockData.
        remote.value = if (period == 0) {
            FxCloud.fetchRank(50)?.map {
                // Cloud entries have no VIP flag, rank change or badges, so RankRow and PodiumCard
                // hide those parts.
                RankEntry(it.rank, it.nick, FxFormat.num(it.coin), false, null, null, null)
            }
        } else {
            FxCloud.fetchDailyRank(
                FxFormat.today(), 50)?.map {
                // The sign is chosen from the raw profit and the magnitude is formatted
                // separately, so a profit of -350 becomes "-" + num(350).
                val sign = if (it.profit >= 0) "+" else "-"
                RankEntry(it.rank, it.nick, sign + FxFormat.num(Math.abs(it.profit)), false, null, null, null)
            }
        }
        loading.value = false
    }
    // 试错榜：按"破产 − 暴富"徽章数降序、再按财富升序重排，并重编 rank
    val baseRows = if (useCloud && !remote.value.isNullOrEmpty()) remote.value!! else MockData.rankOf(period)
    // On the trial board (where useCloud is always false), rows are sorted by bust minus rich
    // badge count, highest first, then by wealth, lowest first. A row with bust 3 and rich 1
    // (score 2) ranks above one with bust 1 and rich 0 (score 1). Ranks are then renumbered from
    // 1, so the podium and the row keys follow the new order.
    val rows = if (board != 0) baseRows
        .sortedWith(compareByDescending<RankEntry> { badgeNum(it.bustBadge) - badgeNum(it.richBadge) }
            .thenBy { wealthNum(it.wealth) })
        .mapIndexed { i, e -> e.copy(rank = i + 1) }
    else baseRows
    val user = AppStore.user

    Box(Modifier.fillMaxSize().fxPageBg()) {
        LazyColumn(Modifier.fillMaxSize()) {
            // State holders are passed, not plain values, so list items can change board and
            // period and can read loading and remote. invoke(this) applies the result to the
            // LazyColumn's scope.
            RankScreenListContent(periods, onBack, showRulesState, boardState, periodState, useCloud,
                boards, rows, loading, remote, user, myDailyState, mySeasonState).invoke(this)
        }
        // 入围规则弹层
        if (showRules) {
            // Both the outside tap and the confirm button only set showRules to false.
            AlertDialog(
                onDismissRequest = { showRules = false },
                confirmButton = { TextButton(onClick = { showRules = false }) { DialogConfirmLabel() } },
                title = { RankRulesTitle() },
                text = { RankRulesText() },
                containerColor = FxColors.sheetBg)
        }
    }
}

/** 领奖台卡 */
@Composable
internal fun PodiumCard(e: RankEntry, modifier: Modifier = Modifier) {
    // Any rank other than 1 or 2 gets bronze, including rank 3.
    val medal = when (e.rank) { 1 -> MedalGold; 2 -> MedalSilver; else -> MedalBronze }
    Column(
        modifier
            .clip(RoundedCornerShape(FxLayout.cardCornerLg))
            .background(FxColors.card)
            .padding(horizontal = 6.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 头像 + 序数角标
        Box(contentAlignment = Alignment.TopEnd) {
            // RoundedCornerShape(50) is a percentage, so the 48dp avatar is a circle: a 16%-alpha
            // name colour inside a medal-gradient ring.
            Box(
                Modifier
                    .width(48.dp)
                    .height(48.dp)
                    .clip(RoundedCornerShape(50))
                    .background(avatarColor(e.name).copy(alpha = 0.16f))
                    .border(2.dp, Brush.linearGradient(medal), RoundedCornerShape(50)),
                contentAlignment = Alignment.Center,
            ) { Text(avatarEmoji(e.name), fontSize = 20.sp) }
            // The rank bubble is the second child of a TopEnd-aligned Box, so it overlaps the
            // avatar's top-right corner.
            Box(
                Modifier
                    .width(19.dp)
                    .height(19.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Brush.linearGradient(medal)),
                contentAlignment = Alignment.Center,
            ) {
                Text("${e.rank}", color = FxColors.onGold, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(e.name, color = FxColors.text, fontSize = 11.sp, fontWeight = FontWeight.Medium,
            maxLines = 1)
        Spacer(Modifier.height(4.dp))
        Text(e.wealth, color = FxColors.gold, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(6.dp))
        // 暴富/破产徽章
        Column(horizontalAlignment = Alignment.Start) {
            // Each badge appears only when it is non-null; the 3dp gap is added only before the
            // bust badge.
            if (e.richBadge != null) FxTag("暴富 ${e.richBadge}", FxColors.richBadge)
            if (e.bustBadge != null) {
                Spacer(Modifier.height(3.dp)); FxTag("破产 ${e.bustBadge}", FxColors.bustBadge)
            }
        }
    }
}

/** 名次行 */
@Composable
internal fun RankRow(e: RankEntry) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(FxLayout.cardCorner))
            .background(FxColors.card)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 序号
        Text("${e.rank}", Modifier.width(26.dp), color = FxColors.textDim, fontSize = 13.sp,
            fontWeight = FontWeight.Bold)
        // 头像：按昵称取色与表情
        val av = avatarColor(e.name)
        Box(
            Modifier.width(34.dp).height(34.dp).clip(RoundedCornerShape(50)).background(av.copy(alpha = 0.16f))
                .border(1.dp, av.copy(alpha = 0.42f), RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) { Text(avatarEmoji(e.name), fontSize = 15.sp) }
        Spacer(Modifier.width(10.dp))
        // 昵称 + 徽章行
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(e.name, color = FxColors.text, fontSize = 13.sp, maxLines = 1)
                // The VIP tag is drawn only for entries with vip set, which cloud rows never have.
                if (e.vip) { Spacer(Modifier.width(4.dp)); FxTag("VIP", FxColors.gold, true) }
                // 名次变化（↑n / ↓n）
                e.delta?.let {
                    Spacer(Modifier.width(4.dp))
                    // A positive delta shows as "↑n" in the up colour; zero or negative shows as
                    // "↓" with the negated value, so -2 gives "↓2" and 0 gives "↓0".
                    Text(if (it > 0) "↑$it" else "↓${-it}", color = if (it > 0) FxColors.up else FxColors.aurora,
                        fontSize = 9.sp)
                }
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Top) {
                if (e.richBadge != null) FxTag("暴富 ${e.richBadge}", FxColors.richBadge)
                // This spacer is drawn even when there is no rich badge, so a lone bust badge
                // starts 4dp in.
                Spacer(Modifier.width(4.dp))
                if (e.bustBadge != null) FxTag("破产 ${e.bustBadge}", FxColors.bustBadge)
            }
        }
        // 战力/收益
        Text(e.wealth, color = FxColors.gold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * 榜单列表内容：标题栏、榜单/周期切换与数据来源、本人位置条、领奖台、第 4 名起的名次列表、脚注。
 * The parameters are the values RankScreen captures, in the order RankScreenListContent
 * passes them.
 */
internal fun rankScreenContent(
    periods: List<String>, onBack: () -> Unit, showRules: MutableState<Boolean>, board: MutableIntState,
    period: MutableIntState, useCloud: Boolean, boards: List<String>, rows: List<RankEntry>,
    loading: MutableState<Boolean>, remote: MutableState<List<RankEntry>?>, user: UserState,
    myDaily: MutableState<CloudMyRank?>, mySeason: MutableState<CloudMyRank?>,
    scope: LazyListScope,
): Any? = with(scope) {
    // 标题栏（返回 | 规则）
    item {
        // The header gets plain ints read from the holders; the rules callback only sets the flag
        // that RankScreen watches.
        RankScreenHeader(onBack = onBack, onShowRules = { showRules.value = true },
            board = board.intValue, period = period.intValue)
    }
    // ── 榜单 + 周期 切换，附数据来源
    item {
        RankScreenSwitches(useCloud, boards, board, periods, period, loading, remote)(this)
    }
    item {
        // The board is checked first, so the trial board's summary replaces every period's text;
        // period lastIndex (3) is the daily board.
        val summary = when {
            board.intValue != 0 -> "试错英雄榜 · 看暴富与破产对比"
            period.intValue == periods.lastIndex -> "日榜 · 数据 Day+1 收盘后刷新"
            period.intValue == 0 -> "季榜 · 智力·决断·执行 加权排名"
            else -> "${periods[period.intValue]} · Day+1 收盘后刷新"
        }
        Text(summary, Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 10.dp),
            color = FxColors.textDim, fontSize = 11.sp, textAlign = TextAlign.Center)
    }
    // 用户位置条：季榜(period 0) 用 mySeason、日榜(period 3) 用 myDaily，其他周期显示本季场次。
    item(content = { RankScreenMineItem(user, board, period, myDaily, mySeason)(this) })
    // 领奖台：前 3 名
    item(content = { RankScreenPodiumRow(rows)(this) })
    // 名次列表：前 3 名已上领奖台，从第 4 名起
    val tail = rows.drop(3)
    // The key combines period, board and rank, so switching tabs gives new item identities. Ranks
    // within tail must be unique, because LazyColumn rejects duplicate keys.
    val keyOf = RankScreenItemKey({ "${period.intValue}-${board.intValue}-${(it as RankEntry).rank}" }, tail)
    val row = RankScreenRowContent(tail)
    // Rows with fewer than four entries leave tail empty, and no rank rows are drawn below the
    // podium.
    items(tail.size,
        key = { keyOf(it)!! },
        contentType = RankScreenItemContentType(RankScreenNoContentType, tail)) { row(this, it) }
    // 底部脚注 + 入围规则
    item {
        // The footnote is shown for both cloud and local data.
        Text("以上为模拟数据 · 真实排行榜待接入",
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            color = FxColors.textDim, fontSize = 10.sp, textAlign = TextAlign.Center)
        Text("入围规则：交易≥10 笔 期间≥30 天（更严格防刷榜）",
            Modifier.fillMaxWidth().padding(horizontal = 24.dp), lineHeight = 16.sp,
            color = FxColors.textDim, fontSize = 9.sp, textAlign = TextAlign.Center)
    }
    // The closing spacer is the last item in the list.
    item(content = RankScreenSlots.listEndSpacer)
}

/** 标题栏：返回 | 排行榜（当前榜单 · 周期）| 规则 */
@Composable
internal fun RankScreenHeader(onBack: () -> Unit, onShowRules: () -> Unit, board: Int, period: Int) {
    Row(
        Modifier.fillMaxWidth().height(FxLayout.subTopBarHeight).padding(horizontal = FxLayout.contentPadH),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.width(32.dp).height(32.dp).clip(RoundedCornerShape(50)).background(FxColors.cardHi)
                .clickable { onBack() },
            contentAlignment = Alignment.Center,
        ) { Text("‹", color = FxColors.text, fontSize = 21.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("排行榜", color = FxColors.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // board must stay within 0..1 and period within 0..3, in the same order as the lists
            // in RankScreen, or this lookup throws.
            Text(listOf("训练收益榜", "试错英雄榜")[board] + " · " + listOf("季榜", "月榜", "周榜", "日榜")[period],
                color = FxColors.textFaint, fontSize = 10.sp)
        }
        // The clip comes before clickable so the press ripple stays rounded, and the padding comes
        // after it so the touch area includes the padding.
        Text("规则", Modifier.clip(RoundedCornerShape(50)).clickable { onShowRules() }
            .padding(horizontal = 10.dp, vertical = 6.dp), color = FxColors.frost, fontSize = 13.sp)
    }
}

/** 规则弹层：标题 */
@Composable
internal fun RankRulesTitle() {
    Text("榜单规则", color = FxColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

/** 规则弹层：MockData.rankRules 逐条列出 */
@Composable
internal fun RankRulesText() {
    Column {
        // The 7dp spacer goes only between rules, never before the first one.
        MockData.rankRules.forEachIndexed { i, s ->
            if (i > 0) Spacer(Modifier.height(7.dp))
            Text("· $s", color = FxColors.textDim, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

/** 规则弹层：确认按钮文字 */
@Composable
internal fun DialogConfirmLabel() {
    Text("知道了", color = FxColors.frost, fontSize = 14.sp)
}
