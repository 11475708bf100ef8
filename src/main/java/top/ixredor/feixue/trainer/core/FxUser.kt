package top.ixredor.feixue.trainer.core

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// ===== Wallet sync state =====
private var walletAppliedSeq = 0L
private var walletSeq = 0L

/** 钱包同步用的单线程执行器（守护线程） */
private val walletExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "fx-wallet-sync").apply { isDaemon = true }
}

/** 待同步的钱包变动 */
private val pendingDeltas = mutableListOf<PendingDelta>()
