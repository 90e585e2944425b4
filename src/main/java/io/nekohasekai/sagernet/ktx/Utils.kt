package io.nekohasekai.sagernet.ktx

import android.util.TypedValue
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import io.nekohasekai.sagernet.SagerNet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.zip.InflaterInputStream

val app: SagerNet get() = SagerNet.application

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun runOnDefaultDispatcher(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.Default, block = block)

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun runOnMainDispatcher(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.Main.immediate, block = block)

suspend fun <T> onMainDispatcher(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.Main.immediate, block)

fun dp2px(dp: Int): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), app.resources.displayMetrics)

/** Inflates zlib (deflate with its header) data, e.g. an exported group in a foboslink:// link. */
fun ByteArray.zlibDecompress(): ByteArray = InflaterInputStream(inputStream()).use { it.readBytes() }

fun String.parseJson(): JsonElement = JsonParser.parseString(this)

/** Splits a setting written one item per line or comma-separated; items are trimmed, blanks dropped. */
fun String.listByLineOrComma(): List<String> =
    split('\n', '\r', ',').map { it.trim() }.filter { it.isNotEmpty() }

@JvmName("listByLineOrCommaOf")
fun listByLineOrComma(text: String): List<String> = text.listByLineOrComma()

fun String.isHTTPorHTTPSURL(): Boolean =
    startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true)

@JvmName("isHTTPorHTTPSURLOf")
fun isHTTPorHTTPSURL(text: String): Boolean = text.isHTTPorHTTPSURL()

/** The message to show a user: the localized message, or the exception's class name. */
val Throwable.readableMessage: String
    get() = localizedMessage?.takeIf { it.isNotBlank() } ?: javaClass.simpleName
