package welletor

/**
 * Both lookupIP arguments are nullable, so implementations must accept a null network or domain.
 */
interface LocalResolver {
    fun supportExchange(): Boolean
    fun lookupIP(network: String?, domain: String?): String
    fun exchange(message: ByteArray): ByteArray
}
