/*
 * Fills the target name from a live quote for the normalized code, then clears the checking flag.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.runtime.MutableState
import top.ixredor.feixue.trainer.data.TencentApi

internal suspend fun resolveHistoryTargetName(
    targetCode: MutableState<String>,
    targetName: MutableState<String>,
    checking: MutableState<Boolean>,
) {
    val code = TencentApi.fullCode(targetCode.value)
    val quote = TencentApi.fetchQuote(code)
    if (quote != null) {
        targetName.value = quote.first
    } else {
        // With no quote, the uppercased normalized code is shown as the name.
        targetName.value = code.uppercase()
    }
    checking.value = false
}
