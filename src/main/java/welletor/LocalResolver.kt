/*
 * Callback contract for DNS: lookupIP resolves names, and exchange maps message bytes to bytes.
 */
package welletor

interface LocalResolver {
    fun supportExchange(): Boolean
    fun lookupIP(network: String, domain: String): String
    fun exchange(message: ByteArray): ByteArray
}
