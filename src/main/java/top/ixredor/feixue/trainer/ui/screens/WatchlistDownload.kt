/*
 * Downloads sample quotes through the repository and toasts either the success count or a
 * network-retry hint.
 */
package top.ixredor.feixue.trainer.ui.screens

import top.ixredor.feixue.trainer.data.StockRepository

/** 示例行情下载。 */
internal suspend fun downloadWatchlistSamples(
    repository: StockRepository,
    toast: (String) -> Unit
) {
    var ok = 0
    // Only Success results are counted, and one success is enough for the success message.
    repository.collectSamples { _, r -> if (r is StockRepository.CollectResult.Success) ok++ }
    toast(
        if (ok > 0) "示例行情下载完成：成功 $ok 只，可在个股页点星标加入自选"
        else "下载失败，请到「我的 → 行情数据管理」检查网络后重试"
    )
}
