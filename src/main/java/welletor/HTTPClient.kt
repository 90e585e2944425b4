/*
 * Creates HTTPRequest objects through newRequest; the configuration methods return without
 * changing any state.
 */
package welletor

class HTTPClient {
    fun newRequest(): HTTPRequest = HTTPRequest()
    fun close() {}
    fun keepAlive() {}
    fun useSocks5(port: Int) {}
    fun setUserAgent(ua: String) {}
    fun restrictedTLS() {}
    fun pinnedTLS12() {}
    fun trustInsecure() {}
}
