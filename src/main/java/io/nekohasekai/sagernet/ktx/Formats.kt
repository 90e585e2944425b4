package io.nekohasekai.sagernet.ktx

import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import welletor.URL

/**
 * Reads every share link in the text (separated by whitespace). The one profile type is Naive:
 * naive+https://user:pass@host:port?sni=...&insecure-concurrency=...#name, or naive+quic://.
 * Throws when the text holds no link.
 */
fun parseShareLinks(text: String): List<AbstractBean> {
    val beans = text.split(Regex("\\s+"))
        .filter { it.startsWith("naive+", ignoreCase = true) }
        .map { parseNaive(it) }
    if (beans.isEmpty()) throw IllegalArgumentException("Ссылок на профили не найдено")
    return beans
}

private fun parseNaive(link: String): NaiveBean {
    val url = URL.parse(link)
    val proto = url.scheme.substringAfter("+").lowercase()
    require(proto == "https" || proto == "quic") { "Неизвестный протокол Naive: ${url.scheme}" }
    require(url.host.isNotBlank()) { "В ссылке нет адреса сервера: $link" }
    return NaiveBean().apply {
        this.proto = proto
        serverAddress = url.host
        serverPort = url.port.takeIf { it > 0 } ?: 443
        username = url.username
        password = url.password
        sni = url.getQueryParameter("sni")
        url.getQueryParameter("insecure-concurrency").toIntOrNull()?.let { insecureConcurrency = it }
        name = url.fragment
    }
}
