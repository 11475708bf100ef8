package top.ixredor.feixue.trainer

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import top.ixredor.feixue.trainer.core.FavFolderStore
import top.ixredor.feixue.trainer.core.FxCloud
import top.ixredor.feixue.trainer.core.FxUser
import top.ixredor.feixue.trainer.core.FxWorkbookCloud
import top.ixredor.feixue.trainer.data.AppStore

/**
 * Tests of the jobs behind the licence gate start behind it (GUIDE §5): the same init that
 * AppRoot runs before the gate, then the screen itself is composed with AppRoot's callbacks.
 */
object Gate {
    fun init(): Context {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        AppStore.init(ctx)
        FavFolderStore.init(ctx)
        FxCloud.init(ctx)
        FxUser.init(ctx)
        FxWorkbookCloud.init(ctx)
        return ctx
    }
}
