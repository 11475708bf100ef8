package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.ui.FxRoute

// Placeholders while the screens join the build (GUIDE §1); each goes when its screen comes in.

@Composable
fun MatchScreen(mode: FxMode, preset: Int, options: FxMode.Options, lossPreset: String?, lossStart: String?, lossEnd: String?, onBack: () -> Unit, onDone: () -> Unit) = Text("MatchScreen")

@Composable
fun SubScreenHost(route: FxRoute.Sub, onBack: () -> Unit, onPush: (FxRoute) -> Unit) = Text("SubScreenHost " + route.key)

@Composable
fun HistoryTrainScreen(code: String, name: String, period: String, anchor: String, days: Int, onBack: () -> Unit) = Text("HistoryTrainScreen")

@Composable
fun PkScreen(onRule: () -> Unit, onStart: (FxRoute) -> Unit) = Text("PkScreen")

@Composable
fun PredictScreen() = Text("PredictScreen")

@Composable
fun ReviewScreen(onEntryClick: () -> Unit = {}, onNoteClick: (String) -> Unit = {}) = Text("ReviewScreen")

@Composable
fun MineScreen(onConfirm: (code: String, name: String) -> Unit = { _, _ -> }) = Text("MineScreen")

// Sub pages that SubScreenHost routes to (GUIDE §7).
@Composable fun PkRuleScreen(onBack: () -> Unit) = Text("PkRuleScreen")
@Composable fun PkRankScreen(onBack: () -> Unit) = Text("PkRankScreen")
@Composable fun PkHistoryScreen(onBack: () -> Unit) = Text("PkHistoryScreen")
@Composable fun OfflinePkScreen(onBack: () -> Unit) = Text("OfflinePkScreen")
@Composable fun RankScreen(onBack: () -> Unit, onNavigate: (FxRoute) -> Unit = {}) = Text("RankScreen")
@Composable fun LevelScreen(onBack: () -> Unit) = Text("LevelScreen")
@Composable fun TaskScreen(onBack: () -> Unit) = Text("TaskScreen")
@Composable fun CoinScreen(onBack: () -> Unit) = Text("CoinScreen")
@Composable fun SeasonScreen(onBack: () -> Unit) = Text("SeasonScreen")
@Composable fun SettingsScreen(onBack: () -> Unit) = Text("SettingsScreen")
@Composable fun FriendsScreen(onBack: () -> Unit) = Text("FriendsScreen")
@Composable fun VipPrivilegeScreen(onBack: () -> Unit) = Text("VipPrivilegeScreen")
@Composable fun ExchangeScreen(onBack: () -> Unit) = Text("ExchangeScreen")
