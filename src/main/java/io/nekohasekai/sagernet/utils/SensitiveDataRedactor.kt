package io.nekohasekai.sagernet.utils

/**
 * Masks secrets in journal lines and reports: credentials, tokens, UUIDs, keys and server
 * addresses. It works within each line (newlines are kept as they are) and is idempotent: masked
 * text comes out unchanged, so a report can be redacted again.
 */
object SensitiveDataRedactor {

    private const val MASK = "***"
    private val IGNORE_CASE = setOf(RegexOption.IGNORE_CASE)

    /** Token links and bare tokens ("FBS1.<payload>.<signature>"). */
    private val TOKEN_LINK = Regex("""\b(fobos(?:link)?://token/)[^\s"'<>]+""", IGNORE_CASE)
    private val TOKEN = Regex("""\bFBS1\.[A-Za-z0-9_\-+/=.]+""")

    /** user:password@ in links, e.g. naive+https://user:pass@server:443. */
    private val USER_INFO = Regex("""\b([a-zA-Z][a-zA-Z0-9+.\-]*://)[^\s/@"'<>]+@[^\s:/?#"'<>,;]+""")

    /** Secrets written key=value or key: value, and as JSON "key": "value". */
    private const val SECRET_KEYS =
        "password|passwd|pwd|pass|psk|secret|token|auth|authorization|uuid|sid|private_?key|" +
            "public_?key|short_?id|obfs_?password|credentials?"
    private val JSON_SECRET = Regex(""""($SECRET_KEYS)"([ \t]*:[ \t]*)"[^"\n]*"""", IGNORE_CASE)
    private val KEY_VALUE_SECRET = Regex("""\b($SECRET_KEYS)([ \t]*[=:][ \t]*)(?:Bearer[ \t]+)?[^\s&,;"'<>)\]}]+""", IGNORE_CASE)

    /**
     * Server addresses after the keys the code logs them under: a host name or IPv4 address (it
     * has a dot) or a bracketed IPv6 address; the port is kept. Values such as server=UseIPv4 or
     * server=elapsed=12ms are not addresses and stay.
     */
    private val SERVER_KEY = Regex(
        """\b(endpoint|final|server|serverAddress|finalAddress|address|sni|serverName|server_name)=""" +
            """(\[[0-9a-fA-F:.]+]|[^\s:;,/=\[]*\.[^\s:;,/=\[]*)(?=[\s:;,/]|$)""",
    )

    private val UUID = Regex("""\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\b""")

    /** Key material: a long run of base64 or hex. */
    private val LONG_SECRET = Regex("""(?<![A-Za-z0-9+/_\-])[A-Za-z0-9+/_\-]{32,}={0,2}(?![A-Za-z0-9+/_\-=])""")

    private val IPV4 = Regex("""(?<![\w.])(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})(?![\w.])""")
    private val IPV6 = Regex("""(?<![\w:.])(?=[0-9a-fA-F:]*:[0-9a-fA-F:]*:)[0-9a-fA-F]{0,4}(?::[0-9a-fA-F]{0,4}){2,7}(?![\w:.])""")

    /** Public resolvers the app names as settings; kept so DNS lines stay readable. */
    private val PUBLIC_RESOLVERS = setOf("1.1.1.1", "1.0.0.1", "8.8.8.8", "8.8.4.4", "9.9.9.9")

    fun redact(text: String): String {
        var out = text
        out = TOKEN_LINK.replace(out) { it.groupValues[1] + MASK }
        out = TOKEN.replace(out, "FBS1.$MASK")
        out = USER_INFO.replace(out) { it.groupValues[1] + "$MASK@$MASK" }
        out = JSON_SECRET.replace(out) { "\"${it.groupValues[1]}\"${it.groupValues[2]}\"$MASK\"" }
        out = KEY_VALUE_SECRET.replace(out) { it.groupValues[1] + it.groupValues[2] + MASK }
        out = SERVER_KEY.replace(out) { it.groupValues[1] + "=" + MASK }
        out = UUID.replace(out, "<uuid>")
        out = LONG_SECRET.replace(out) { if (isKeyMaterial(it.value)) MASK else it.value }
        out = IPV4.replace(out) { if (isPublicIpv4(it)) "<ip>" else it.value }
        out = IPV6.replace(out) { if (isPublicIpv6(it.value)) "<ipv6>" else it.value }
        return out
    }

    private fun isKeyMaterial(value: String): Boolean {
        val hex = value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        val digits = value.any { it in '0'..'9' }
        val upper = value.any { it in 'A'..'Z' }
        val lower = value.any { it in 'a'..'z' }
        return digits && (hex && (upper || lower) || upper && lower)
    }

    private fun isPublicIpv4(match: MatchResult): Boolean {
        val o = match.groupValues.drop(1).map { it.toInt() }
        if (o.any { it > 255 }) return false
        if (match.value in PUBLIC_RESOLVERS) return false
        val (a, b) = o
        return !(a == 0 || a == 10 || a == 127 || a >= 224 ||
            a == 100 && b in 64..127 || a == 169 && b == 254 || a == 172 && b in 16..31 ||
            a == 192 && b == 168 || a == 198 && b in 18..19)
    }

    /** Global unicast (2000::/3) with more than its first group set; not ::1, fe80::, fc00::, ff00::. */
    private fun isPublicIpv6(value: String): Boolean {
        if (value.count { it == ':' } > 7 || value.split("::").size > 2) return false
        val groups = value.split(':').filter { it.isNotEmpty() }
        val first = groups.firstOrNull()?.toIntOrNull(16) ?: return false
        if (value.startsWith(":") || first and 0xe000 != 0x2000) return false
        return groups.drop(1).any { it.toInt(16) != 0 }
    }
}
