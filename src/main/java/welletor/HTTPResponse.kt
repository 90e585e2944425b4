/*
 * The accessors return zero length, empty strings and an empty byte array.
 */
package welletor

class HTTPResponse {
    fun getContentLength(): Long = 0L
    fun getContentString(): String = ""
    fun getContent(): ByteArray = ByteArray(0)
    fun getHeader(key: String): String = ""
    fun writeTo(path: String) {}
    fun close() {}
}
