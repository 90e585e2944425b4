/*
 * Checks a fixed endpoint for a newer app build and downloads its APK. check accepts a version
 * record only when its code is above the built-in one, its URL uses https, it carries a sha256,
 * and FobosRemoteConfig.verifyUpdate accepts its signature over a payload built from those fields.
 * downloadApk streams the file into the cache directory while hashing it, and returns the file
 * only if the length and digest match. Both methods log the error and return null on any failure
 * instead of throwing.
 */
package io.nekohasekai.sagernet.bg.core

import android.content.Context
import android.util.Base64
import io.nekohasekai.sagernet.ktx.Logs
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

object FobosUpdate {

    private const val VERSION_URL = "https://update-server.example/version.json"

    data class Update(
        val versionName: String,
        val versionCode: Int,
        val url: String,
        val notes: String,
        val sha256: String,
    )

    private const val TIMEOUT_MS = 6000
    private val checked = AtomicBoolean(false)

    fun checkOnce(): Update? {
        // Only the first caller across all threads performs a check; every later call returns
        // null, even if that first check failed.
        if (!checked.compareAndSet(false, true)) return null
        return check()
    }

    fun check(): Update? {
        return runCatching {
            val connection = URL(VERSION_URL).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            try {
                // These returns leave check directly with null, and the finally block still
                // disconnects.
                if (connection.responseCode != 200) return null
                val raw = connection.inputStream.use { input ->
                    input.readBytes().toString(Charsets.UTF_8)
                }
                val json = JSONObject(raw)
                val serverCode = json.getInt("version_code")
                // Codes at or below 729 are treated as no update.
                if (serverCode <= 729) return null
                val apkUrl = json.getString("url")
                if (!apkUrl.startsWith("https://")) return null

                val sha256 = json.optString("sha256", "")
                if (sha256.isBlank()) return null

                val sigB64 = json.optString("sig", "").ifBlank { return null }
                val signature = runCatching {
                    Base64.decode(sigB64, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                }.getOrNull() ?: return null
                // The signed payload is a fixed prefix line followed by the version code, URL and
                // sha256, joined by newlines. The server must sign exactly these values in this
                // order.
                val signedPayload = "FBSUPD1\n$serverCode\n$apkUrl\n$sha256".toByteArray(
                    Charsets.UTF_8
                )
                if (!FobosRemoteConfig.verifyUpdate(signedPayload, signature)) return null

                Update(
                    versionName = json.optString("version_name", ""),
                    versionCode = serverCode,
                    url = apkUrl,
                    notes = json.optString("notes", ""),
                    sha256 = sha256,
                )
            } finally {
                connection.disconnect()
            }
        }.getOrElse { t ->
            Logs.w("FOBOS update check failed: ${t.message}")
            null
        }
    }

    fun downloadApk(
        context: Context,
        url: String,
        expectedSha256: String,
        onProgress: (done: Long, total: Long) -> Unit,
    ): File? = runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        connection.requestMethod = "GET"
        try {
            if (connection.responseCode !in 200..299) {
                error("HTTP ${connection.responseCode}")
            }
            val total = connection.contentLengthLong
            // The file name is fixed, so each download replaces the previous one.
            val outFile = File(context.cacheDir, "fobos-update.apk")
            if (outFile.exists()) outFile.delete()
            val digest = MessageDigest.getInstance("SHA-256")
            var done = 0L
            var lastPercent = -1
            connection.inputStream.use { input ->
                outFile.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        done += read
                        // With a known length, progress fires once per whole-percent change. For
                        // example, with total 1000 and done 250 it reports once at 25, then stays
                        // silent until done reaches 260.
                        if (total > 0) {
                            val percent = (done * 100 / total).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(done, total)
                            }
                        } else if (done - lastPercent >= 1024 * 1024) {
                            lastPercent = done.toInt()
                            onProgress(done, -1)
                        }
                    }
                }
            }
            // A stream shorter or longer than the advertised length is rejected, and the partial
            // file is removed.
            if (total > 0 && done != total) {
                outFile.delete()
                error("incomplete download ($done/$total)")
            }
            // The hash is checked only after the transfer, so a blank hash still costs the full
            // download before the file is deleted.
            if (expectedSha256.isBlank()) {
                outFile.delete()
                error("refusing update without sha256")
            }
            // The digest is turned into lower-case hex and compared with the expected value,
            // ignoring case.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(expectedSha256, ignoreCase = true)) {
                outFile.delete()
                error("sha256 mismatch")
            }
            outFile
        } finally {
            connection.disconnect()
        }
    }.getOrElse { t ->
        Logs.w("FOBOS update download failed: ${t.message}")
        null
    }
}
