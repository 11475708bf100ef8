/*
 * Builds four account pages that share one layout. Each screen reads the current user from
 * AppStore while composing, packs its content into a BizHeader and a list of BizCard values, and
 * hands them to BizPage. BizPage draws the top bar, the gradient header card and the cards in one
 * scrolling list. Only SettingsScreen keeps local state: two flags that lay the chart and
 * operation sheets over the page. Taps that change data call AppStore or FxColors directly from
 * the card callbacks.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FxModes
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.ui.components.FxTopBar
import top.ixredor.feixue.trainer.ui.components.fxPageBg
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxSkin

/**
 * 业务通用页：顶栏 + 渐变头卡（BizHeader）+ 一列业务卡（BizCard，由 BizCardView 绘制）。
 * 设置中心、我的好友、会员特权、积分兑换都用它。
 */
@Composable
internal fun BizPage(title: String, header: BizHeader, cards: List<BizCard>, onBack: () -> Unit) {
    // The top bar stays fixed while the LazyColumn takes the remaining height through weight(1f).
    // The 20dp bottom padding leaves room under the last card.
    Column(Modifier.fillMaxSize().fxPageBg()) {
        FxTopBar(title, onBack)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 20.dp)) {
            // The header is the first list item, so it scrolls away with the cards instead of
            // staying pinned.
            item { BizHeaderCard(header) }
            // Card titles are the keys, so the cards of one page keep distinct titles.
            val keyOf = BizCardKeyLookup({ (it as BizCard).title }, cards)
            // Each card is drawn by index inside a box with 12dp side and 6dp vertical padding.
            // The key must be non-null, as the !! requires, and two cards with the same title
            // would give duplicate keys, which LazyColumn rejects with an exception.
            items(cards.size,
                key = { keyOf(it)!! },
                contentType = BizCardContentTypeLookup(BizCardNoContentType, cards)) { i ->
                Box(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) { BizCardItemContent(cards)(this@items, i) }
            }
        }
    }
}

/** 渐变头卡：emoji + 标题/副标题，下方一行统计（数值 to 名称）。 */
@Composable
private fun BizHeaderCard(h: BizHeader) {
    // The 12dp padding comes before the clip, so it acts as a margin outside the rounded gradient.
    // The 16dp padding after the background spaces the content inside it.
    Column(
        Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(h.colors)).padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(h.emoji, fontSize = 30.sp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(h.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // An empty subtitle draws nothing, so the title sits alone beside the emoji.
                if (h.sub.isNotEmpty()) Text(h.sub, color = Color(0xCCFFFFFF), fontSize = 12.sp)
            }
        }
        // Without stats, the spacer and the row are both skipped. With stats, each one gets an
        // equal share of the width through weight(1f), so FriendsScreen's two stats take half
        // each.
        if (h.stats.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth()) {
                h.stats.forEach { (value, label) ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(label, color = Color(0xB3FFFFFF), fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

// ============================================================
// 设置中心：皮肤 + K线设置 + 操作设置
// ============================================================
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // These two flags decide which setup sheet is shown, and each sheet's dismiss callback resets
    // only its own flag.
    var chart by remember { mutableStateOf(false) }
    var operation by remember { mutableStateOf(false) }
    val u = AppStore.user
    val skins = FxSkin.values().toList()
    // The skin grid pairs each skin's label with its status. onGrid receives the tapped index into
    // skins, so picking any skin other than DARK stores darkSkin = false.
    val cards = listOf(
        BizCard(
            title = "皮肤",
            grid = skins.map { s -> s.label to if (FxColors.skin == s) "当前使用" else "点击切换" },
            // Saved the way AppRoot reads it at start (darkSkin), then applied at once.
            onGrid = { i ->
                AppStore.updateUser { it.copy(darkSkin = skins[i] == FxSkin.DARK) }
                FxColors.setSkin(skins[i])
            },
        ),
        BizCard(
            title = "图表与操作",
            rows = listOf(
                BizRow("📈", FxColors.frost, "K线设置", "样式 · 坐标 · 指标线 · 涨跌配色 · 副图",
                    value = if (u.upIsRed) "红涨绿跌" else "绿涨红跌", onClick = { chart = true }),
                BizRow("🎮", FxColors.violet, "操作设置", "播放速度 · 按钮透明度 · 震动",
                    value = "${u.playSpeed}秒", onClick = { operation = true }),
            ),
        ),
    )
    // The sheets are drawn after BizPage in the same Box, so they lie on top of the page rather
    // than replacing it.
    Box(Modifier.fillMaxSize()) {
        BizPage("设置中心", BizHeader(BizPalette.dark, "⚙️", "设置中心", "皮肤 / K线 / 操作"), cards, onBack)
        if (chart) ChartSetupSheet { chart = false }
        if (operation) OperationSetupSheet { operation = false }
    }
}

// ============================================================
// 我的好友：粉丝、关注与邀请码（UserState）
// ============================================================
@Composable
fun FriendsScreen(onBack: () -> Unit) {
    val u = AppStore.user
    BizPage(
        "我的好友",
        BizHeader(BizPalette.blue, "👥", u.nickname, u.motto,
            listOf("${u.fans}" to "粉丝", "${u.follows}" to "关注")),
        listOf(
            BizCard(
                title = "我的邀请码",
                rows = listOf(BizRow("🎫", FxColors.frost, u.inviteCode, "好友注册时填写")),
            ),
        ),
        onBack,
    )
}

// ============================================================
// 会员特权：会员状态、到期日与代码里生效的会员规则
// ============================================================
@Composable
fun VipPrivilegeScreen(onBack: () -> Unit) {
    val u = AppStore.user
    // Collects the names of every mode flagged vip, joined with 、, for the member-modes row.
    val vipModes = FxModes.all.filter { it.vip }.joinToString("、") { it.name }
    BizPage(
        "会员特权",
        BizHeader(BizPalette.gold, "👑", "飞雪超级会员",
            if (u.vip) "已开通 · 有效期 ${u.vipExpire}" else "尚未开通会员"),
        listOf(
            BizCard(
                title = "会员状态",
                rows = listOf(
                    BizRow("👑", FxColors.gold, "会员", value = if (u.vip) "已开通" else "未开通"),
                    BizRow("📅", FxColors.frost, "到期时间", value = u.vipExpire.ifEmpty { "—" }),
                ),
                note = "会员状态以账号为准，登录后自动同步。",
            ),
            BizCard(
                title = "会员权益",
                rows = listOf(
                    BizRow("♻️", FxColors.up, "破产自动重置",
                        "雪花币低于 5,000 时，结算后自动重置为 1 万", tag = if (u.vip) "生效中" else ""),
                    BizRow("🎮", FxColors.violet, "会员玩法", vipModes),
                    BizRow("🏷️", FxColors.gold, "VIP 标识", "昵称旁显示 VIP 标识"),
                ),
            ),
        ),
        onBack,
    )
}

// ============================================================
// 积分兑换：雪花积分余额与获取方式
// ============================================================
@Composable
fun ExchangeScreen(onBack: () -> Unit) {
    val u = AppStore.user
    // Sign-in state is read once per composition. Once today is signed, the card gets an empty
    // action label and the row shows 今日已签 instead of +10.
    val signed = AppStore.signedToday()
    BizPage(
        "积分兑换",
        BizHeader(BizPalette.orange, "🎁", "雪花积分", "积分随账号钱包同步",
            listOf("${u.points}" to "当前积分", "${AppStore.signStreak()}" to "连续签到")),
        listOf(
            BizCard(
                title = "赚取积分",
                action = if (signed) "" else "签到",
                onAction = { AppStore.signIn() },
                rows = listOf(
                    BizRow("📅", FxColors.frost, "每日签到", "每天签到 +10 积分，另得雪花币",
                        value = if (signed) "今日已签" else "+10"),
                ),
            ),
            BizCard(title = "兑换", note = "暂无可兑换的礼品。"),
        ),
        onBack,
    )
}
