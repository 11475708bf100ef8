/*
 * Hosts the whole app in one Compose tree: the activity locks portrait, enables edge-to-edge and
 * renders AppRoot inside the theme. AppRoot first runs a one-time init of the local stores and
 * cloud layers. It then passes through a series of gates in order: a plain background, the splash,
 * forced login and the renewal screen. Only after those gates does it build the tabbed main frame.
 * Navigation rests on two remembered values, the tab index and a stack of FxRoute. The top of the
 * stack, when there is one, replaces the tab content and hides the bottom bar. Two BackHandlers
 * split the back key between popping that stack and a double-press exit.
 */
package top.ixredor.feixue.trainer

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.ixredor.feixue.trainer.core.FavFolderStore
import top.ixredor.feixue.trainer.core.FxCloud
import top.ixredor.feixue.trainer.core.FxModes
import top.ixredor.feixue.trainer.core.FxMsgCloud
import top.ixredor.feixue.trainer.core.FxUser
import top.ixredor.feixue.trainer.core.FxWorkbookCloud
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.ui.FxRoute
import top.ixredor.feixue.trainer.ui.components.FrostedBackdrop
import top.ixredor.feixue.trainer.ui.components.fxPageBg
import top.ixredor.feixue.trainer.ui.screens.HistoryTrainScreen
import top.ixredor.feixue.trainer.ui.screens.LoginScreen
import top.ixredor.feixue.trainer.ui.screens.MatchScreen
import top.ixredor.feixue.trainer.ui.screens.MineScreen
import top.ixredor.feixue.trainer.ui.screens.PkScreen
import top.ixredor.feixue.trainer.ui.screens.PredictScreen
import top.ixredor.feixue.trainer.ui.screens.RenewalScreen
import top.ixredor.feixue.trainer.ui.screens.ReviewScreen
import top.ixredor.feixue.trainer.ui.screens.SplashScreen
import top.ixredor.feixue.trainer.ui.screens.SubScreenHost
import top.ixredor.feixue.trainer.ui.screens.TrainScreen
import top.ixredor.feixue.trainer.ui.theme.FeiXueTheme
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout
import top.ixredor.feixue.trainer.ui.theme.FxSkin

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait is requested before setContent, so the first composition already runs in that
        // orientation.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        enableEdgeToEdge()
        setContent {
            FeiXueTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    AppRoot()
                }
            }
        }
    }
}

/**
 * Holds the value FxColors.frost has when this file's top-level properties are first initialised;
 * later reads of NavActive do not consult FxColors again.
 */
private val NavActive = FxColors.frost

/**
 * List position is the tab value: index 0 is the default tab on entry, and index 4 is the one that
 * shows the unread badge and that a finished match returns to.
 */
private val tabs = listOf(
    TabItem("训练", Icons.Filled.School),
    TabItem("PK", Icons.Filled.SportsEsports),
    TabItem("预测", Icons.Filled.TrendingUp),
    TabItem("复盘", Icons.Filled.MenuBook),
    TabItem("我的", Icons.Filled.Person),
)

/** Tab 图标；[showBadge] 仅"我的"传 true，显示未读提醒/私信红点。 */
@Composable
private fun TabIcon(icon: ImageVector, selected: Boolean, showBadge: Boolean) {
    // Tab 红点显示未读总数；读完（清零）后自动消失
    val unread = if (showBadge) AppStore.unreadCount() else 0
    // Both branches below draw the same icon at this size and tint, so the only difference between
    // them is the badge wrapper.
    val iconSize = 22.dp
    Box(contentAlignment = Alignment.Center) {
        // Tabs called with showBadge false get unread 0 here and always take the plain-icon
        // branch.
        if (unread > 0) {
            BadgedBox(badge = {
                Badge(containerColor = FxColors.up) { Text("$unread") }
            }) {
                Icon(icon, null, Modifier.size(iconSize), tint = if (selected) NavActive else FxColors.textFaint)
            }
        } else {
            Icon(icon, null, Modifier.size(iconSize), tint = if (selected) NavActive else FxColors.textFaint)
        }
    }
}

// ───────────────────────────── 子界面路由栈 ─────────────────────────────

/** 应用根界面；Android 返回键先出栈。 */
@Composable
fun AppRoot() {
    // The context is captured here because the LaunchedEffect and the back handler below both use
    // it outside composable calls.
    val context = LocalContext.current
    var ready by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Runs once when AppRoot enters composition; AppStore is initialised first because the
        // migration and skin steps below read and update AppStore.user.
        AppStore.init(context)
        FavFolderStore.init(context)
        // 云同步层与用户态初始化后再进主界面
        FxCloud.init(context)
        FxUser.init(context)
        FxWorkbookCloud.init(context)
        // 重新打开 App 时拉一次服务器通知
        FxMsgCloud.refreshAsync()
        // glass_v1 迁移只执行一次，执行后写标记
        val prefs = context.getSharedPreferences("fx_theme_migrate", Context.MODE_PRIVATE)
        // On a first run the flag is absent, so darkSkin is forced on and the flag saved; every
        // later run skips this, so a skin the user picks afterwards is kept.
        if (!prefs.getBoolean("glass_v1", false)) {
            AppStore.updateUser { it.copy(darkSkin = true) }
            prefs.edit().putBoolean("glass_v1", true).apply()
        }
        // The skin is applied after the migration, so a fresh install starts on DARK.
        FxColors.setSkin(if (AppStore.user.darkSkin) FxSkin.DARK else FxSkin.LIGHT)
        // Flips only after every init call above has returned; until then only the page background
        // is drawn.
        ready = true
    }
    // While not ready, the early return keeps every remember below out of composition.
    if (!ready) { Box(Modifier.fillMaxSize().fxPageBg()); return }
    // 闪屏：在 ready 门闩之后展示一次，结束后切主框架
    var splashDone by remember { mutableStateOf(false) }
    // SplashScreen reports completion through onDone; splashDone is remembered, so the splash
    // shows once per AppRoot composition.
    if (!splashDone) { SplashScreen(onDone = { splashDone = true }); return }

    // 【账号系统】未登录 → 强制登录（无忽略）；未购会员 → 续费提醒，不允许进行后面操作
    if (!FxUser.loggedIn) {
        // gateMode true with an empty onBack leaves no way past this screen other than becoming
        // logged in.
        LoginScreen(onBack = {}, gateMode = true)
        return
    }
    // Expired users see only RenewalScreen, which is given no callbacks here.
    if (FxUser.expired) { RenewalScreen(); return }
    // tab and stack are remembered below the gates, so when a gate takes over they leave
    // composition and come back as tab 0 with an empty stack.
    var tab by remember { mutableIntStateOf(0) }
    val stack = remember { mutableStateListOf<FxRoute>() }
    // No-op on an empty stack, so a stray extra call cannot throw.
    fun pop() { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }
    // Enabled only while routes are stacked; the handler below is enabled only when the stack is
    // empty, so exactly one of the two handles each back press.
    BackHandler(enabled = stack.isNotEmpty()) { pop() }
    // 主界面（Tab 层）双击退出：2s 内再按一次才真退出
    var lastBackAt by remember { mutableStateOf(0L) }
    BackHandler(enabled = stack.isEmpty()) {
        val now = System.currentTimeMillis()
        // Example: with lastBackAt 0, a press at 10000 ms shows the toast and stores 10000; a
        // press at 11500 gives 1500 < 2000 and finishes; a press at 12500 instead gives 2500 and
        // shows the toast again.
        if (now - lastBackAt < 2000L) {
            (context as? Activity)?.finish()
        } else {
            lastBackAt = now
            Toast.makeText(context, "再按一次退出飞雪训练", Toast.LENGTH_SHORT).show()
        }
    }

    // A null top means the tab layer is shown with the bottom bar. Any route on top replaces the
    // tab content, and a finished Match pops itself and then switches to tab 4.
    val top = stack.lastOrNull()
    // 背景层：按等级取 FrostedBackdrop 磨砂背景
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The frosted background is picked from the user's current level and drawn under the
        // transparent Scaffold.
        FrostedBackdrop(FxColors.levelIndex(AppStore.user.level.lv), Modifier.fillMaxSize())
        Scaffold(
        containerColor = Color.Transparent,
        // 子界面叠放时隐藏底导
        bottomBar = {
        if (top == null) {
            // 自定义底部导航：「图标 + 文字」双行
            val navShape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)
            // windowInsets is zeroed and navigationBarsPadding applied instead, so the bar keeps
            // the fixed FxLayout height and sits above the system navigation area.
            NavigationBar(
                modifier = Modifier
                    .navigationBarsPadding()
                    .height(FxLayout.bottomBarHeight)
                    .shadow(20.dp, navShape, clip = false, ambientColor = Color(0x40070D1A), spotColor = Color(0x33000000))
                    .clip(navShape)
                    .drawBehind {   // 仅上缘一道柔边，不做边框
                        // Only a 1 dp line along the top edge (y = 0) is drawn, giving the soft
                        // upper border.
                        val w = 1.dp.toPx()
                        drawLine(Color(0x22FFFFFF), Offset(0f, 0f), Offset(size.width, 0f), w)
                    },
                containerColor = Color(if (FxColors.light) 0xF7FFFFFF else 0xD9151E33),
                tonalElevation = 0.dp,
                windowInsets = WindowInsets(0),
            ) {
                // Each item's index is what gets written into tab on click, and only index 4
                // passes showBadge.
                tabs.forEachIndexed { idx, t ->
                    val selected = tab == idx
                    NavigationBarItem(
                        selected = selected,
                        onClick = { tab = idx },
                        icon = { TabIcon(t.icon, selected, showBadge = idx == 4) },
                        label = { Text(t.label, fontSize = 10.sp, fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = NavActive,
                            selectedTextColor = NavActive,
                            indicatorColor = Color.Transparent,
                            unselectedIconColor = FxColors.textFaint,
                            unselectedTextColor = FxColors.textFaint,
                        ),
                    )
                }
            }
        }
        },
    ) { inner ->
            Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.TopStart) {
                // 子界面覆盖在 Tab 之上
                when (top) {
                    is FxRoute.Match -> MatchScreen(
                        mode = FxModes.byId(top.modeId),
                        preset = top.bars,
                        options = AppStore.optionsOf(top.modeId),
                        lossPreset = top.preset,
                        lossStart = top.start,
                        lossEnd = top.end,
                        onBack = { pop() },
                        onDone = { pop(); tab = 4 },   // 结束 → 回「我的」
                    )
                    is FxRoute.Sub -> SubScreenHost(
                        route = top,
                        onBack = { pop() },
                        onPush = { stack.add(it) },
                    )
                    is FxRoute.History -> HistoryTrainScreen(
                        top.code, top.name, top.period, top.anchor, top.days, onBack = { pop() },
                    )
                    // The else branch covers tab 4 and any other value, so an out-of-range tab
                    // falls back to MineScreen.
                    null -> when (tab) {
                        // onStartMatch drops its options argument; MatchScreen reads options again
                        // through AppStore.optionsOf with the stored mode id.
                        0 -> TrainScreen(
                            onOpenRank = { stack.add(FxRoute.Sub("rank")) },
                            onOpenLevel = { stack.add(FxRoute.Sub("level")) },
                            onStartMatch = { m, preset, _, lossPreset, start, end ->   // 第 3 参 options 不用
                                stack.add(FxRoute.Match(m.id, bars = preset, preset = lossPreset, start = start, end = end))
                            },
                            onOpenTrainData = { stack.add(FxRoute.Sub("train_data")) },
                            onOpenWorkbook = { id -> stack.add(FxRoute.Sub("workbook", id)) },
                            onStartHistory = { code, name, period, anchor, days -> stack.add(FxRoute.History(code, name, period, anchor, days)) },
                        )
                        // PkScreen builds the route itself, and it is pushed unchanged.
                        1 -> PkScreen(
                            onRule = { stack.add(FxRoute.Sub("pk_rule")) },
                            onStart = { stack.add(it) },
                        )
                        // PredictScreen gets no callbacks, so it cannot push onto the route stack.
                        2 -> PredictScreen()
                        // The note type is carried as the Sub route's argument.
                        3 -> ReviewScreen(
                            onEntryClick = { stack.add(FxRoute.Sub("strategy")) },
                            onNoteClick = { type -> stack.add(FxRoute.Sub("note", type)) },
                        )
                        else -> MineScreen(
                            onOpen = { key, arg -> stack.add(FxRoute.Sub(key, arg)) },
                        )
                    }
                }
            }
        }
    }
}
