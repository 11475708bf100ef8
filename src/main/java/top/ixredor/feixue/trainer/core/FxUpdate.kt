/*
 * Fetches a version JSON from a fixed endpoint and treats it as an update only when its code is
 * above the app's own build version code and it carries a URL. check and checkManual send the same
 * request and apply the same checks: check turns any failure into null, while checkManual returns
 * a result with a user-facing message. downloadAndInstall takes the UpdateInfo from either one and
 * streams the APK into the app's external downloads directory. It then verifies the file's SHA-256
 * with sha256 before install passes it to the system installer. Progress and results are posted on
 * the main thread, and all three network paths share one lazily built OkHttp client.
 */
package top.ixredor.feixue.trainer.core

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import top.ixredor.feixue.trainer.BuildConfig

/**
 * 检查并下载安装更新。
 *
 * - 检查 GET 版本接口，响应外壳 `{ok, ...}`。
 * - 新旧判定：`code <= stable` 不提示。
 * - `sha256` 以 `equals(ignoreCase=true)` 比对。
 * - 下载：本地文件名 `feixue_{ver}.apk`；校验失败删文件提示重试；成功后调安装器。
 * - OkHttp 客户端：connect 4s/read 8s/write 8s/retryOnConnectionFailure = true。
 */
object FxUpdate {

    /** code <= stable 时不提示更新。 */
    private const val stable: Int = BuildConfig.VERSION_CODE

    /**
     * Built on first use and then reused by both version checks and the download, so they share
     * one connection pool and the same timeouts.
     */
    private val client: OkHttpClient by lazy { OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build() }

    // ---- 版本协议 ----
    /** 版本检查接口地址。 */
    private const val VERSION_URL =
        "https://updates.example/api/fxapp/version"

    /**
     * 静默检查更新。返回 [UpdateInfo] 仅当 `code > stable` 且 `url` 非空；
     * 任何异常（网络 / 解析 / 协议）一律兜底 null，绝不崩溃。
     * HTTP 失败、ok=false、无更新也返回 null。
     */
    suspend fun check(): UpdateInfo? = withContext(Dispatchers.IO) {
        // runCatching turns network errors, JSONException on a non-JSON body and the early returns
        // into one nullable result, and getOrNull maps any thrown error to null.
        runCatching {
            val req = Request.Builder()
                .url(VERSION_URL)
                .header("Cache-Control", "no-store")
                .build()
            // use closes the response on every early return as well as on normal completion.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                val body = resp.body?.string() ?: return@runCatching null
                val json = JSONObject(body)
                if (!json.optBoolean("ok", false)) return@runCatching null
                val code = json.optInt("code", 0)
                // A missing or non-numeric code reads as 0, so with any positive build version
                // code it counts as no update.
                if (code <= stable) return@runCatching null
                val url = json.optString("url", "").trim()
                if (url.isEmpty()) return@runCatching null
                UpdateInfo(
                    code = code,
                    ver = json.optString("ver", ""),
                    url = url,
                    sha256 = json.optString("sha256", "").trim(),
                    size = json.optLong("size", 0L),
                    note = json.optString("note", ""),
                )
            }
        }.getOrNull()
    }

    /**
     * 手动检查更新，结果附带提示文案。
     * - 有更新时返回完整 [UpdateInfo]，message 为空
     * - code<=stable（含 code 缺失）提示已是最新版本
     * - HTTP 失败、空响应、ok=false、url 为空及网络异常返回对应失败文案
     */
    suspend fun checkManual(): ManualCheckResult = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url(VERSION_URL)
                .header("Cache-Control", "no-store")
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // The status code is shown here, unlike the generic text used for an empty
                    // body or ok=false.
                    val m = "检查失败（HTTP ${resp.code}），请稍后重试"
                    return@runCatching ManualCheckResult(false, null, m)
                }
                val body = resp.body?.string()
                    ?: return@runCatching ManualCheckResult(false, null, "检查失败，请稍后重试")
                val json = JSONObject(body)
                if (!json.optBoolean("ok", false)) {
                    return@runCatching ManualCheckResult(false, null, "检查失败，请稍后重试")
                }
                val code = json.optInt("code", 0)
                // Here, unlike in check, an equal or older code is reported as a message instead
                // of an empty result.
                if (code <= stable) {
                    return@runCatching ManualCheckResult(false, null,
                        "已是最新版本 v1.0.7，无需更新")
                }
                val url = json.optString("url", "").trim()
                if (url.isEmpty()) {
                    return@runCatching ManualCheckResult(false, null, "检查失败，请稍后重试")
                }
                val info = UpdateInfo(
                    code = code,
                    ver = json.optString("ver", ""),
                    url = url,
                    sha256 = json.optString("sha256", "").trim(),
                    size = json.optLong("size", 0L),
                    note = json.optString("note", ""),
                )
                ManualCheckResult(true, info, "")
            }
        }.getOrElse {
            ManualCheckResult(false, null, "检查失败：网络异常，请检查网络后重试")
        }
    }

    /**
     * 下载安装包到 `getExternalFilesDir(DIRECTORY_DOWNLOADS)/feixue_{ver}.apk`，
     * 校验 SHA-256，通过后调安装器。相同 ver 同名覆盖。
     *
     * @param onProgress 百分比 0..100（无 Content-Length 时仅发 0 与 100）。
     * @param onResult   (ok, message)：成功 (true, "下载完成，准备安装")；失败 (false, "下载失败：…"/"安装包校验失败…")。
     */
    fun downloadAndInstall(
        context: Context,
        info: UpdateInfo,
        onResult: (Boolean, String) -> Unit,
        onProgress: (Int) -> Unit = {},
    ) {
        // Each call gets its own scope on the IO dispatcher, and the caller receives no Job to
        // cancel it with; SupervisorJob keeps a failure in this job from cancelling a parent.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch {
            // The application context is captured so the running download does not keep a
            // reference to the caller's Activity.
            val appCtx = context.applicationContext
            var outFile: File? = null
            try {
                val dir = File(appCtx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ".").let {
                    if (!it.exists()) it.mkdirs()
                    it
                } // getExternalFilesDir(DIRECTORY_DOWNLOADS) 目录
                val outPath = File(dir, "feixue_${info.ver}.apk")
                // Rejects a ver that would place the file outside the downloads directory. For
                // example, ver "../x" gives a canonical parent one level up, which does not equal
                // dir.
                if (outPath.canonicalFile.parentFile != dir.canonicalFile) {
                    withContext(Dispatchers.Main) { onResult(false, "下载失败：版本号无效") }
                    return@launch
                }
                // The download is refused outright when there is no expected hash, so an
                // unverified file is never installed.
                if (info.sha256.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        onResult(false, "安装包校验失败，请稍后重试")
                    }
                    return@launch
                }
                // outFile is set only after validation, so the catch block deletes only the real
                // target and never a path that was rejected.
                outFile = outPath
                withContext(Dispatchers.Main) { onProgress(0) }

                val req = Request.Builder().url(info.url).build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        withContext(Dispatchers.Main) {
                            onResult(false, "下载失败：HTTP ${resp.code}")
                        }
                        return@launch
                    }
                    val body = resp.body
                    if (body == null) {
                        withContext(Dispatchers.Main) { onResult(false, "下载失败：空响应") }
                        return@launch
                    }
                    // contentLength is -1 when the server sends no length; progress is then
                    // skipped until the final 100.
                    val total = body.contentLength()
                    var read = 0L
                    var lastPct = -1
                    FileOutputStream(outPath).use { fos ->
                        body.byteStream().use { stream ->
                            val buf = ByteArray(16 * 1024)
                            var n: Int
                            // read returns -1 at end of stream, which ends the loop.
                            while (stream.read(buf).also { n = it } > 0) {
                                fos.write(buf, 0, n)
                                read += n
                                if (total > 0) {
                                    // Capped at 99 so that 100 is sent only after the whole body
                                    // has been written. For example, 5 MiB read of 10 MiB gives
                                    // 50. Comparing with lastPct sends each value once, which
                                    // avoids a main-thread hop for every 16 KiB chunk.
                                    val pct = ((read * 100) / total).toInt().coerceIn(0, 99)
                                    if (pct != lastPct) {
                                        lastPct = pct
                                        withContext(Dispatchers.Main) { onProgress(pct) }
                                    }
                                }
                            }
                        }
                    }
                }
                withContext(Dispatchers.Main) { onProgress(100) }

                // ---- 校验 SHA-256 ----
                val actual = sha256(outPath)
                // sha256 returns lowercase hex, and ignoreCase also accepts an uppercase hash from
                // the server. On a mismatch the bad file is removed so it cannot be installed
                // later.
                if (!actual.equals(info.sha256, ignoreCase = true)) {
                    outPath.delete()
                    withContext(Dispatchers.Main) {
                        onResult(false, "安装包校验失败，已删除，请稍后重试")
                    }
                    return@launch
                }

                // Success is reported before the installer starts. If starting it fails, install
                // sends a second, failing result.
                withContext(Dispatchers.Main) { onResult(true, "下载完成，准备安装") }
                install(appCtx, outPath, onResult)
            } catch (e: Throwable) {
                // Removes a partial or unverified file after any exception during download or
                // hashing.
                outFile?.delete()
                withContext(Dispatchers.Main) {
                    onResult(false, "更新失败：${e.message ?: "未知错误"}")
                }
            }
        }
    }

    /** 经 FileProvider 调系统安装器。 */
    private fun install(context: Context, apk: File, onResult: (Boolean, String) -> Unit) {
        try {
            // The authority has to match a FileProvider declared for this package, and the file's
            // directory has to be covered by that provider's paths, otherwise getUriForFile throws
            // and the catch below reports it.
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                apk,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI. NEW_TASK is needed
                // because the activity is started from a non-Activity context.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            // 成功回调已在调用方发出「下载完成，准备安装」。
        } catch (e: Throwable) {
            // install is called from the IO coroutine, so the failure callback is posted to the
            // main looper to match the other results.
            Handler(Looper.getMainLooper()).post {
                onResult(false, "无法调起安装器，请手动安装")
            }
        }
    }

    /** 计算文件 SHA-256 的**小写十六进制**。 */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { fis ->
            val buf = ByteArray(8192)
            var n: Int
            // The file is streamed in 8 KiB chunks, so the whole APK is never held in memory.
            while (fis.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // "%02x" formats a negative Byte as its unsigned value, so each byte gives exactly two
        // digits, 64 characters in total.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
