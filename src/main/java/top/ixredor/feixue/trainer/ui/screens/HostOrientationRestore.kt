package top.ixredor.feixue.trainer.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

/**
 * On dispose, puts the host activity back to portrait orientation.
 */
class HostOrientationRestore(
    private val hostActivity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // Always forces portrait, whatever the orientation was before. With no activity, nothing
        // happens.
        hostActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
