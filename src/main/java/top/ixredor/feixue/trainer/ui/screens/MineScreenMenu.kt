/*
 * Builds the profile page's menu card as one rounded column of MenuRow entries inside a lazy list
 * item. Each row hands the caller's onOpen a fixed key string and an empty second argument, so the
 * caller decides what each key opens. Most subtitles are fixed text, but three are built when the
 * card composes: two from the passed UserState and one from AppStore.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color

import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.UserState
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

/**
 * As a LazyItemScope extension, it can only be called from within a lazy list item. The clip is
 * applied before the background, so the card colour stays inside the rounded corners.
 */
@Composable
internal fun LazyItemScope.MineScreenMenu(user: UserState, onOpen: (String, String) -> Unit): Unit = Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(FxLayout.cardCornerLg)).background(FxColors.card)
) {
    // Rows stack top to bottom in call order, and the first onOpen argument is the key the caller
    // must recognise.
    MenuRow("📈", Color(0xFF3E93E8), "训练数据", "完整统计与季度记录", fn = { onOpen("train_data","") })
    // The subtitle joins the title and lv of user.level.
    MenuRow("❄️", Color(0xFF6E8FD8), "我的段位", "${user.level.title} · Lv.${user.level.lv}", fn = { onOpen("level","") })
    MenuRow("🎯", Color(0xFFE0644A), "活动与任务", "每日签到 · 任务领雪花币", fn = { onOpen("task","") })
    MenuRow("💰", Color(0xFFC89A2E), "雪花币明细", "每笔训练与奖励流水", fn = { onOpen("coin","") })
    MenuRow("📅", Color(0xFF2F8F6E), "赛季数据", "当前赛季与历史季度", fn = { onOpen("season","") })
    MenuRow("🏆", Color(0xFFDF9A16), "排行榜", "季 / 月 / 周 / 日榜", fn = { onOpen("rank","") })
    MenuRow("🗂️", Color(0xFF9B6BEC), "策略库", "买卖持空四类条件", fn = { onOpen("strategy","") })
    MenuRow("⭐", Color(0xFFE2894A), "我的收藏", "收藏的标的与记录", fn = { onOpen("watchlist","") })
    // The subtitle shows the user's current resetCards count.
    MenuRow("🃏", Color(0xFF18A87A), "雪花重置卡", "持有 ${user.resetCards} 张", fn = { onOpen("reset_card","") })
    MenuRow("👥", Color(0xFF3A8FD5), "我的好友", "好友 · 关注 · 获赞", fn = { onOpen("friends","") })
    MenuRow("👑", Color(0xFFC89A2E), "会员特权", "查看全部会员权益", fn = { onOpen("vip_privilege","") })
    MenuRow("🎁", Color(0xFFE2894A), "积分兑换", "雪花积分兑好礼", fn = { onOpen("exchange","") })
    MenuRow("🏅", Color(0xFFDF9A16), "PK 排行榜", "本周英雄榜", fn = { onOpen("pk_rank","") })
    MenuRow("📜", Color(0xFF5A7A9E), "PK 记录", "历史对战明细", fn = { onOpen("pk_history","") })
    MenuRow("🛒", Color(0xFF8A5CF6), "道具商城", "重置卡 / 加时卡 / 加线卡", fn = { onOpen("props_shop","") })
    MenuRow("🤖", Color(0xFF2B3350), "离线 PK", "与历史行情 AI 切磋", fn = { onOpen("offline_pk","") })
    // A count of 3 shows "3 条未读"; a count of zero or any negative count shows the fixed fallback
    // text.
    MenuRow("🔔", Color(0xFFDC4C50), "消息中心", if (AppStore.unreadCount() > 0) "${AppStore.unreadCount()} 条未读" else "暂无未读", fn = { onOpen("messages","") })
    MenuRow("⚙️", Color(0xFF5A7A9E), "设置中心", "皮肤 / K线 / 操作", fn = { onOpen("settings","") })
    MenuRow("✉️", Color(0xFF22A9A0), "问题反馈", "使用中遇到问题？", fn = { onOpen("feedback","") })
    // Of all the rows, only this one sets showRedDot, and it always passes true.
    MenuRow("ℹ️", Color(0xFF7A8899), "关于飞雪训练", "版本与免责声明", showRedDot = true, fn = { onOpen("about","") })
}
