/*
 * Request whose setters take method, URL, headers and body without storing them; execute returns a
 * new HTTPResponse.
 */
package welletor

class HTTPRequest {
    fun setMethod(method: String) {}
    fun setURL(url: String) {}
    fun setUserAgent(ua: String) {}
    fun setHeader(key: String, value: String) {}
    fun setContent(content: ByteArray?) {}
    fun setContentString(content: String) {}
    fun useSocks5(port: Int) {}
    fun keepAlive() {}
    fun execute(): HTTPResponse = HTTPResponse()
}
