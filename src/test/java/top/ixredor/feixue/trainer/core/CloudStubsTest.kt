package top.ixredor.feixue.trainer.core

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.ixredor.feixue.trainer.Gate
import top.ixredor.feixue.trainer.data.AppStore
import top.ixredor.feixue.trainer.data.StockRepository
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Each outside call against its stand-in in stubs/ (run under `stubs/run`). */
@RunWith(RobolectricTestRunner::class)
class CloudStubsTest {
    private fun <T> poll(get: () -> T?, ok: (T) -> Boolean): T {
        repeat(50) { get()?.takeIf(ok)?.let { return it }; Thread.sleep(100) }
        error("no answer from the stub")
    }

    @Test fun submittedRankComesBack() = runBlocking {
        Gate.init()
        FxCloud.submitAsync("雪测", 3, "踏雪行者", 23_456.0, 55.0, 4)
        val rows = poll({ runBlocking { FxCloud.fetchRank(50) } }) { l -> l.any { it.nick == "雪测" } }
        assertEquals(23_456.0, rows.first { it.nick == "雪测" }.coin, 0.0)
        val mine = FxCloud.fetchMySeasonRank()!!
        assertTrue(mine.rank >= 1)
        FxCloud.submitDailyAsync("雪测", 321.0, 3, "踏雪行者")
        val day = poll({ runBlocking { FxCloud.fetchMyDailyRank(FxFormat.today()) } }) { it.rank >= 1 }
        assertEquals(321.0, day.value, 0.0)
    }

    @Test fun collectStoresBarsAndNameAndABadCodeFails() = runBlocking {
        val repo = StockRepository(Gate.init())
        val ok = repo.collect("600519") as StockRepository.CollectResult.Success
        assertEquals("贵州茅台", ok.name)
        assertEquals(ok.count, repo.klines("600519").size)
        assertTrue(repo.cachedStocks().any { it.code == "sh600519" && it.name == "贵州茅台" })
        assertTrue(repo.collect("600001") is StockRepository.CollectResult.Fail)
    }

    @Test fun noticesArriveUnread() {
        Gate.init(); AppStore.reset()
        val before = AppStore.unreadCount()
        FxMsgCloud.refreshAsync()
        poll({ shadowOf(Looper.getMainLooper()).idle(); AppStore.unreadCount() }) { it > before }
        assertEquals(before + 3, AppStore.unreadCount())
        assertTrue(AppStore.messages.any { it.title == "冬季赛排行榜已开放" && !it.read })
        AppStore.markAllRead()
        assertEquals(0, AppStore.unreadCount())
    }

    @Test fun workbooksLoad() {
        Gate.init()
        val books = poll({ FxWorkbooks.all }) { it.isNotEmpty() }
        val rules = books.first { it.id == "wb_rules" }
        assertEquals("A股交易规则", rules.title)
        assertEquals(5, rules.total)
        assertEquals("下一个交易日", rules.questions[0].options[rules.questions[0].answer])
    }

    @Test fun updateIsFoundAndItsDownloadPassesTheHashCheck() = runBlocking {
        val ctx = Gate.init()
        val info = FxUpdate.check()!!
        assertEquals(9, info.code)
        assertEquals("1.0.8", info.ver)
        val done = CountDownLatch(1); var result = false to ""
        FxUpdate.downloadAndInstall(ctx, info, onResult = { ok, msg -> result = ok to msg; done.countDown() })
        repeat(100) { if (done.count > 0L) { shadowOf(Looper.getMainLooper()).idle(); done.await(100, TimeUnit.MILLISECONDS) } }
        assertTrue(result.second, result.first)
        // A tampered hash is refused.
        val bad = CountDownLatch(1); var refused = true to ""
        FxUpdate.downloadAndInstall(ctx, info.copy(sha256 = "0".repeat(64)), onResult = { ok, msg -> refused = ok to msg; bad.countDown() })
        repeat(100) { if (bad.count > 0L) { shadowOf(Looper.getMainLooper()).idle(); bad.await(100, TimeUnit.MILLISECONDS) } }
        assertFalse(refused.second, refused.first)
    }
}
