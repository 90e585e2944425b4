package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.ktx.parseShareLinks
import java.util.Base64

/**
 * Reads profiles from a raw subscription text: share links, one per line, either as they are or
 * Base64-encoded as a whole.
 */
object RawUpdater {

    /** The profiles found in the text, or null when it holds none. */
    fun parseRaw(text: String): List<AbstractBean>? {
        val plain = text.trim()
        val links = parseLines(plain)
        if (links.isNotEmpty()) return links
        return decodeBase64(plain)?.let { parseLines(it) }?.takeIf { it.isNotEmpty() }
    }

    private fun parseLines(text: String): List<AbstractBean> = text.lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .flatMap { runCatching { parseShareLinks(it) }.getOrDefault(emptyList()) }

    private fun decodeBase64(text: String): String? {
        val compact = text.filterNot { it.isWhitespace() }
        if (compact.isEmpty()) return null
        val decoder = if (compact.contains('-') || compact.contains('_')) Base64.getUrlDecoder() else Base64.getDecoder()
        return runCatching { String(decoder.decode(compact.trimEnd('=')), Charsets.UTF_8) }.getOrNull()
    }
}
