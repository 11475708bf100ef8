package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.ixredor.feixue.trainer.core.FxMode
import top.ixredor.feixue.trainer.ui.FxRoute

// Placeholders while the screens join the build (GUIDE §1); each goes when its screen comes in.

@Composable
fun TrainScreen(onOpenRank: () -> Unit, onOpenLevel: () -> Unit = {}, onStartMatch: (FxMode, Int, FxMode.Options, String?, String?, String?) -> Unit, onOpenTrainData: () -> Unit, onOpenWorkbook: (String) -> Unit = {}, onStartHistory: (String, String, String, String, Int) -> Unit) = Text("TrainScreen")

// Sub pages that SubScreenHost routes to (GUIDE §7).
@Composable fun WorkbookScreen(bookId: String, onBack: () -> Unit) = Text("WorkbookScreen $bookId")
