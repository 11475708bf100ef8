package top.ixredor.feixue.trainer

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import top.ixredor.feixue.trainer.ui.theme.FeiXueTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locked to portrait, so the composed screens never receive a landscape configuration.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Called before setContent so the first frame already draws behind the system bars.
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
