/*
 * Serves as a DisposableEffect result whose dispose clears FLAG_FULLSCREEN on the host window and
 * shows its status bars.
 */
package top.ixredor.feixue.trainer.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 离屏([dispose])时清除全屏标志并恢复显示状态栏。
 */
class StatusBarRestore(private val hostActivity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        // A null activity or a null window makes dispose return without changing anything.
        val w = hostActivity?.window ?: return
        w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        WindowCompat.getInsetsController(w, w.decorView)
            .show(WindowInsetsCompat.Type.statusBars())
    }
}
