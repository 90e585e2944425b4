/*
 * Parses a URL string into separate mutable fields and rebuilds a string from them. parse cuts
 * parts off the input in a fixed order: scheme, fragment, query, path, userinfo, then host and
 * port. Each step searches only what the earlier steps left. getString writes the parts back in
 * standard order, percent-encoding userinfo, query and fragment. The query keeps one value per
 * key.
 */
package welletor

import java.net.URLDecoder
import java.net.URLEncoder

class URL {

    var scheme = ""
    var host = ""
    var username = ""
    var password = ""
    var path = ""
    /**
     * Path exactly as it appeared in the parsed input, still percent-encoded; path holds the
     * decoded form.
     */
    var rawPath = ""
    var port = 0
    var fragment = ""
    /**
     * Insertion-ordered map, so getString emits keys in first-seen order; a key repeated in parse
     * keeps its first position but its last value.
     */
    private val query = mutableMapOf<String, String>()

    var rawHost: String
        get() = host
        set(value) {
            host = value
        }

    fun getQueryParameter(key: String): String {
        return query.get(key) ?: ""
    }

    /**
     * Each key holds at most one value, so only index 0 can return something; any other index
     * gives "".
     */
    fun getQueryParameterAt(key: String, index: Long): String {
        if (index == 0L) {
            return query.get(key) ?: return ""
        }
        return ""
    }

    /**
     * Always 0 or 1, since a key maps to a single value.
     */
    fun countQueryParameter(key: String): Long {
        if (query.containsKey(key)) {
            return 1
        }
        return 0
    }

    fun addQueryParameter(key: String, value: String) {
        query[key] = value
    }

    fun deleteQueryParameter(key: String) {
        query.remove(key)
    }

    fun setHostPort(host: String, port: Int) {
        this.host = host
        this.port = port
    }

    fun getQueryParameterNotBlank(): Map<String, String> {
        return query.filterValues { it.isNotBlank() }
    }

    fun getString(): String {
        val out = StringBuilder()
        out.append(scheme)
        out.append("://")
        if (username.isNotEmpty() || password.isNotEmpty()) {
            out.append(enc(username))
            if (password.isNotEmpty()) {
                out.append(':')
                out.append(enc(password))
            }
            out.append('@')
        }
        // A host containing ':' is taken as an IPv6 literal and bracketed again, matching what
        // parse strips.
        out.append(if (host.contains(':')) "[$host]" else host)
        // A port of 0 or below counts as unset and is left out.
        if (port > 0) {
            out.append(':')
            out.append(port)
        }
        // rawPath is written verbatim to keep its original encoding; the decoded path is used only
        // when rawPath is empty, and it is not re-encoded.
        var path = if (rawPath.isNotEmpty()) rawPath else path
        if (path.isNotEmpty()) {
            if (!path.startsWith("/")) {
                out.append('/')
            }
            out.append(path)
        }
        if (query.isNotEmpty()) {
            out.append('?')
            out.append(query.entries.joinToString("&") { enc(it.key) + "=" + enc(it.value) })
        }
        if (fragment.isNotEmpty()) {
            out.append('#')
            out.append(enc(fragment))
        }
        return out.toString()
    }

    override fun toString(): String {
        return getString()
    }

    companion object {

        private fun enc(value: String): String {
            // URLEncoder form-encodes a space as '+' and a literal plus as %2B, so this replace
            // turns only spaces into %20.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        }

        // Falls back to the undecoded input when it is not valid percent-encoding. Only the query
        // is form-encoded, so elsewhere a '+' stays a plus instead of becoming a space.
        private fun dec(value: String, form: Boolean = false): String {
            return runCatching { URLDecoder.decode(if (form) value else value.replace("+", "%2B"), "UTF-8") }.getOrDefault(value)
        }

        fun parse(raw: String): URL {
            var raw = raw
            val u = URL()
            var i = raw.indexOf("://")
            if (i >= 0) {
                u.scheme = raw.substring(0, i)
                raw = raw.substring(i + 3)
            }
            // The fragment is cut before the query is looked for, so a '?' inside the fragment is
            // not read as a query.
            i = raw.indexOf('#')
            if (i >= 0) {
                u.fragment = dec(raw.substring(i + 1))
                raw = raw.substring(0, i)
            }
            i = raw.indexOf('?')
            if (i >= 0) {
                val queryString = raw.substring(i + 1)
                raw = raw.substring(0, i)
                // Empty segments from "&&" or a trailing '&' are dropped.
                val args = queryString.split('&').filter { it.isNotEmpty() }
                for (arg in args) {
                    val i = arg.indexOf('=')
                    if (i >= 0) {
                        u.query.set(dec(arg.substring(0, i), true), dec(arg.substring(i + 1), true))
                    } else {
                        u.query.set(dec(arg, true), "")
                    }
                }
            }
            // The path is cut after the query, so a '/' inside the query never starts the path.
            i = raw.indexOf('/')
            if (i >= 0) {
                u.rawPath = raw.substring(i)
                u.path = dec(u.rawPath)
                raw = raw.substring(0, i)
            }
            // Splitting at the last '@' keeps any earlier '@' inside the userinfo.
            i = raw.lastIndexOf('@')
            if (i >= 0) {
                val userinfo = raw.substring(0, i)
                raw = raw.substring(i + 1)
                // Only the first ':' splits, so the password may contain ':'.
                val j = userinfo.indexOf(':')
                if (j >= 0) {
                    u.username = dec(userinfo.substring(0, j))
                    u.password = dec(userinfo.substring(j + 1))
                } else {
                    u.username = dec(userinfo)
                }
            }
            // Bracketed IPv6 host; if there is no ']', host stays empty. A port that is not a
            // number becomes 0.
            if (raw.startsWith("[")) {
                i = raw.indexOf(']')
                if (i >= 0) {
                    u.host = raw.substring(1, i)
                    raw = raw.substring(i + 1)
                    if (raw.startsWith(":")) {
                        u.port = raw.substring(1).toIntOrNull() ?: 0
                    }
                }
                return u
            }
            i = raw.lastIndexOf(':')
            // The text after the last ':' is a port only if it parses as an Int, so "host:abc" is
            // kept whole as the host.
            if (i >= 0 && raw.substring(i + 1).toIntOrNull() != null) {
                u.host = raw.substring(0, i)
                u.port = raw.substring(i + 1).toIntOrNull() ?: 0
            } else {
                u.host = raw
            }

            return u
        }
    }
}
