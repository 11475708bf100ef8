/*
 * Maps a sub-page route to its screen: the route's key picks one composable, and each screen gets
 * the same back callback.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.Composable
import top.ixredor.feixue.trainer.ui.FxRoute
import top.ixredor.feixue.trainer.ui.SubKeys

/**
 * 二级页路由：按 [FxRoute.Sub.key] 打开对应页面，[FxRoute.Sub.arg] 为附加参数
 * （练习册 id、笔记类型）。
 */
@Composable
fun SubScreenHost(route: FxRoute.Sub, onBack: () -> Unit, onPush: (FxRoute) -> Unit) {
    // Only WORKBOOK and NOTE read route.arg. RANK receives onPush so it can open further routes
    // itself. RESET_CARD gets a callback that pushes the props shop as a new sub route rather than
    // composing the shop in place.
    when (route.key) {
        SubKeys.RANK -> RankScreen(onBack, onNavigate = onPush)
        SubKeys.LEVEL -> LevelScreen(onBack)
        SubKeys.TASK -> TaskScreen(onBack)
        SubKeys.COIN -> CoinScreen(onBack)
        SubKeys.SEASON -> SeasonScreen(onBack)
        SubKeys.SETTINGS -> SettingsScreen(onBack)
        SubKeys.FRIENDS -> FriendsScreen(onBack)
        SubKeys.VIP_PRIVILEGE -> VipPrivilegeScreen(onBack)
        SubKeys.EXCHANGE -> ExchangeScreen(onBack)
        SubKeys.WORKBOOK -> WorkbookScreen(route.arg, onBack)
        SubKeys.PK_RULE -> PkRuleScreen(onBack)
        SubKeys.PK_RANK -> PkRankScreen(onBack)
        SubKeys.PK_HISTORY -> PkHistoryScreen(onBack)
        SubKeys.OFFLINE_PK -> OfflinePkScreen(onBack)
        SubKeys.STRATEGY -> StrategyScreen(onBack)
        SubKeys.NOTE -> NoteScreen(route.arg, onBack)
        SubKeys.TRAIN_DATA -> TrainDataScreen(onBack)
        SubKeys.WATCHLIST -> WatchlistScreen(onBack)
        SubKeys.RESET_CARD -> ResetCardScreen(onBack, onOpenShop = { onPush(FxRoute.Sub(SubKeys.PROPS_SHOP)) })
        SubKeys.PROPS_SHOP -> PropsShopScreen(onBack)
        SubKeys.MESSAGES -> MessagesScreen(onBack)
        SubKeys.FEEDBACK -> FeedbackScreen(onBack)
        SubKeys.ABOUT -> AboutScreen(onBack)
    }
}
