/*
 * Renders a card inside a lazy list where the user can fetch one stock's daily bars by code or
 * download a fixed sample set, and then see the result. The class keeps no state of its own. The
 * input text, busy flag, status message and colour, clear flag and cached list are all Compose
 * state handed in by the owner, so they survive recomposition. A tap sets busy to true and
 * launches a coroutine on the given scope that calls the repository. The coroutine merges each
 * returned CachedStock into the cached list by code, then writes message, messageOk and busy back.
 */
package top.ixredor.feixue.trainer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import top.ixredor.feixue.trainer.data.StockRepository
import top.ixredor.feixue.trainer.data.TencentApi
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

/**
 * Content of the Mine screen's cache manager list item: code-fetch input,
 * one-tap sample download and status text.
 */
class MineScreenCacheItem(
    private val scope: CoroutineScope,
    private val repository: StockRepository,
    private val cached: SnapshotStateList<StockRepository.CachedStock>,
    private val showClear: MutableState<Boolean>,
    private val codeInput: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val messageOk: MutableState<Boolean>,
) {
    /**
     * Reads every state holder on each composition, so a change from a coroutine, such as busy
     * flipping back to false, redraws the buttons and status line.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(FxLayout.cardCornerLg))
                .background(FxColors.card)
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📊 行情数据管理", color = FxColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The clear link appears only when something is cached. Tapping it only sets
                // showClear to true, and nothing in this card removes entries.
                if (cached.isNotEmpty()) {
                    Text(
                        "清空",
                        color = FxColors.up,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable { showClear.value = true },
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "日K数据从公开行情接口下载到本机，断网也能练。默认采集最近 2 年（前复权）。",
                color = FxColors.textFaint,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.height(12.dp))

            // Code-fetch row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An edit longer than 8 characters, or one containing any non letter or digit, is
                // rejected whole. The old value stays, so pasting "sh 601012" changes nothing
                // rather than being cleaned.
                OutlinedTextField(
                    value = codeInput.value,
                    onValueChange = { v ->
                        if (v.length <= 8 && v.all { it.isLetterOrDigit() }) codeInput.value = v
                    },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text("代码，如 sh601012 / AAPL", color = FxColors.textFaint, fontSize = 12.sp) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                    colors =
                        OutlinedTextFieldDefaults.colors(
                            focusedTextColor = FxColors.text,
                            unfocusedTextColor = FxColors.text,
                            cursorColor = FxColors.frost,
                            focusedBorderColor = FxColors.frost,
                            unfocusedBorderColor = FxColors.hairline,
                        ),
                )
                Spacer(Modifier.width(8.dp))
                // The button is enabled only when not busy and the trimmed input has at least 4
                // characters, so "AAPL" enables it and "601" does not. The same test drives the
                // background and the label colour, so all three must change together.
                Box(
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (!busy.value && codeInput.value.trim().length >= 4) FxColors.frost else FxColors.cardHi)
                            .clickable(enabled = !busy.value && codeInput.value.trim().length >= 4) {
                                // Launch the fetch on the composable scope.
                                busy.value = true
                                // Clears the previous result so no stale status shows while the
                                // fetch runs.
                                message.value = null
                                scope.launch {
                                    // The normalised code is computed from the same input passed
                                    // to collect, and it is the key used to find the stored entry
                                    // afterwards.
                                    val code = TencentApi.fullCode(codeInput.value)
                                    val r = repository.collect(codeInput.value)
                                    if (r is StockRepository.CollectResult.Success) {
                                        // first throws if no cached stock has this code, so a
                                        // successful collect must leave an entry keyed by fullCode
                                        // of the same input.
                                        val s = repository.cachedStocks().first { it.code == code }
                                        val idx = cached.indexOfFirst { it.code == s.code }
                                        // Replaces an entry with the same code in place, otherwise
                                        // inserts at the top. The list never holds two entries for
                                        // one code, and a new fetch appears first.
                                        if (idx >= 0) cached[idx] = s else cached.add(0, s)
                                        codeInput.value = ""
                                        // Codes starting with "us" are credited to 新浪 and all
                                        // others to 腾讯. The count shown is the number of daily
                                        // bars stored.
                                        message.value = "采集成功：${s.name}（${s.count} 根日K，${if (code.startsWith("us")) "新浪" else "腾讯"}）"
                                        messageOk.value = true
                                    } else {
                                        // Every result that is not Success is cast to Fail, so a
                                        // third result type would throw here.
                                        message.value = (r as StockRepository.CollectResult.Fail).msg
                                        messageOk.value = false
                                    }
                                    // Both branches reach this line, which re-enables both
                                    // buttons.
                                    busy.value = false
                                }
                            }
                            .padding(horizontal = 16.dp, vertical = 13.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (busy.value) "采集…" else "采集",
                        color = if (!busy.value && codeInput.value.trim().length >= 4) FxColors.onFrost else FxColors.textFaint,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // One-tap sample download.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(FxColors.frost.copy(alpha = 0.12f))
                        .clickable(enabled = !busy.value) {
                            // This button checks only busy. The progress text is shown in the
                            // success colour until the final count replaces it.
                            busy.value = true
                            message.value = "正在下载示例行情…"
                            messageOk.value = true
                            scope.launch {
                                var ok = 0
                                // The callback runs once per sample code. Failed codes are skipped
                                // without a message and only successes are counted.
                                repository.collectSamples { code, r ->
                                    if (r !is StockRepository.CollectResult.Success) return@collectSamples
                                    ok++
                                    val s = repository.cachedStocks().first { it.code == TencentApi.fullCode(code) }
                                    val idx = cached.indexOfFirst { it.code == s.code }
                                    // Unlike the single fetch, new sample entries are appended at
                                    // the end, while existing codes are still replaced in place.
                                    if (idx >= 0) cached[idx] = s else cached.add(s)
                                }
                                // No stock delivered counts as a failure: "已下载 0/N" is shown in
                                // the error colour.
                                messageOk.value = ok > 0
                                // For example, 3 successes give "已下载 3/N", where N is the size of
                                // SAMPLE_CODES, in the success colour. 0 successes give "已下载 0/N"
                                // in the error colour.
                                message.value = "已下载 $ok/${StockRepository.SAMPLE_CODES.size} 只示例行情"
                                busy.value = false
                            }
                        }
                        .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label's count comes from SAMPLE_CODES, so it tracks that list without edits
                // here.
                Text(
                    "一键下载示例行情（${StockRepository.SAMPLE_CODES.size} 只 · 覆盖 A股/指数/ETF/可转债/港股/美股）",
                    color = FxColors.frost,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // Status line.
            val m = message.value
            // The status line is shown only while a message is set, in aurora for success and up
            // for failure.
            if (m != null) {
                Spacer(Modifier.height(8.dp))
                Text(m, color = if (messageOk.value) FxColors.aurora else FxColors.up, fontSize = 11.sp)
            }
            Spacer(Modifier.height(10.dp))
            // Reads the shared list's size directly, so it updates as soon as either fetch path
            // adds an entry.
            Text(
                if (cached.isEmpty()) "暂无缓存数据" else "已缓存 ${cached.size} 只",
                color = FxColors.textDim,
                fontSize = 11.sp,
            )
        }
    }
}
