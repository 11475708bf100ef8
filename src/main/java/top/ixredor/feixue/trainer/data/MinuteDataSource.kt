/*
 * Defines a suspendable contract for loading minute K-line bars.
 */
package top.ixredor.feixue.trainer.data

// 分钟K数据来源抽象
interface MinuteDataSource {
    suspend fun fetchMinuteK(full: String, period: String, count: Int): List<MinKBar>
}
