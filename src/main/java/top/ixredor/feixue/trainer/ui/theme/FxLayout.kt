/*
 * Holds fixed dp size tokens for page layout. None of them depend on the skin or the screen, so
 * each is a plain stored value.
 */
package top.ixredor.feixue.trainer.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 页面尺寸 token：页眉 / 卡片 / 圆角等语义化尺寸。
 */
object FxLayout {
    // ===== 页眉 / 顶栏 / 底栏 =====
    /** 主顶栏高。 */
    val TopBarHeight = 46.dp
    val TopBarPadH = 14.dp
    /** 子页面顶栏高。 */
    val subTopBarHeight = 50.dp
    val HeaderPadH = 12.dp
    val bottomBarHeight = 50.dp

    // ===== 首页头部 =====
    val heroHeight = 166.dp
    /**
     * glowHeight is 4.dp more than heroHeight (170 vs 166).
     */
    val glowHeight = 170.dp

    /** 星屑徽章尺寸 */
    val starW = 150.dp; val starH = 30.dp
    /** 勋章台尺寸 */
    val medalW = 152.dp; val medalH = 100.dp
    /** 勋章台纵向偏移 */
    val medalOffsetY = 27.dp

    // ===== 标题栈间距 =====
    val GapAfterBar = 2.dp
    val GapBeforeStat = 5.dp
    val GapAfterMode = 6.dp
    val GapBeforeMode = 6.dp
    /** 面板圆角 */
    val sheetCorner = 16.dp

    // ===== 页面内边距 =====
    val screenPadH = 16.dp
    val contentPadH = 12.dp

    // ===== 内容块（卡片 / 圆角）=====
    val cardCorner = 14.dp
    /**
     * cardCornerLg equals sheetCorner at 16.dp, but they are separate tokens.
     */
    val cardCornerLg = 16.dp
    val cardCornerXl = 20.dp
    val chipCorner = 12.dp
}
