/*
 * Helper object for IP address checks, hostname conversion and certificate hashing, plus factories
 * for the HTTP client, tunnel and debug objects. isIPv4 and isIPv6 split the result of isIP by
 * whether the text contains a colon. The hash helpers hex-encode SHA-256 digests, and most other
 * entry points return new default objects or empty values.
 */
package welletor

import android.net.InetAddresses
import java.io.IOException
import java.net.IDN
import java.net.InetAddress
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory

object Welletor {
    /**
     * Uses Android's numeric-address check first, and falls back only if that call throws; the
     * fallback sends text to InetAddress only if it has a colon or only digits and dots, so
     * "example.com" gives false with no DNS lookup.
     */
    @JvmStatic
    fun isIP(value: String): Boolean =
        runCatching { InetAddresses.isNumericAddress(value) }.getOrNull()
            ?: runCatching { (':' in value || value.all { it.isDigit() || it == '.' }) && InetAddress.getByName(value) != null }
                .getOrDefault(false)

    @JvmStatic
    fun isIPv4(value: String): Boolean = isIP(value) && !value.contains(":")

    @JvmStatic
    fun isIPv6(value: String): Boolean = isIP(value) && value.contains(":")

    @JvmStatic
    fun isLoopbackIP(value: String): Boolean =
        runCatching {
            // Brackets are stripped, so "[::1]" is checked like "::1"; a plain hostname goes
            // through name resolution, and any exception yields false.
            InetAddress.getByName(value.removePrefix("[").removeSuffix("]")).isLoopbackAddress
        }.getOrDefault(false)

    fun wrapIDN(host: String): String {
        // IP literals come back unchanged; other hosts have their ASCII punycode labels turned
        // into Unicode.
        if (isIP(host)) return host
        return IDN.toUnicode(host, IDN.ALLOW_UNASSIGNED)
    }

    fun parseURL(url: String): URL = URL.parse(url)

    fun newURL(scheme: String): URL = URL().apply { this.scheme = scheme }

    fun buildWithClash(): Boolean = false

    fun certificateToPrettyInfo(pem: String): String = pem

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun calculatePEMCertSHA256Hash(pem: String): String = sha256OfPem(pem)

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun calculatePEMCertChainSHA256Hash(pem: String): String = sha256OfPem(pem)

    /**
     * Parses the first X.509 certificate in the text and hashes its encoded public key; a bad PEM
     * throws CertificateException.
     */
    @Throws(CertificateException::class, NoSuchAlgorithmException::class)
    fun calculatePEMCertPublicKeySHA256Hash(pem: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(CertificateFactory.getInstance("X.509").generateCertificate(pem.byteInputStream()).publicKey.encoded)
            .joinToString("") { "%02x".format(it) }

    fun pemToDer(pem: String): ByteArray = ByteArray(0)

    fun derToPem(der: ByteArray): String = ""

    /**
     * Hashes the raw PEM text bytes rather than decoded DER, so PEMs that differ only in line
     * endings hash differently; each byte becomes two lowercase hex digits, giving 64 characters.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun sha256OfPem(pem: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(pem.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun initializeV2Ray(user: Any?, mlkem: Any?, reservedPeersText: Any?) {}

    fun urlTest(instance: V2RayInstance, tag: String, url: String, timeout: Int): Int = 0

    fun stunTest(server: String, useSocks5: Boolean, useGvisor: Boolean, socksPort: Int, dnsPort: Int): StunResult = StunResult()

    fun stunLegacyTest(server: String, useSocks5: Boolean, useGvisor: Boolean, socksPort: Int, dnsPort: Int): StunResult = StunResult()

    fun probeCert(server: String, port: Int, serverName: String, alpn: String, protocol: String, useSocks5: Boolean, socksPort: Int): CertInfo = CertInfo()

    fun newHttpClient(): HTTPClient = HTTPClient()

    fun setNetworkType(type: String) {}

    fun interfaceUpdate() {}

    fun setSSID(ssid: String) {}

    fun setDiscardIPv6(value: Boolean) {}

    fun updateSystemRoots(provider: Int) {}

    fun newDebugInstance(content: String): DebugInstance = DebugInstance()

    fun newTun2ray(config: TunConfig): Tun2ray = Tun2ray()

    fun setenv(key: String, value: String) {}

    fun setUidDumper(dumper: UidDumper?, useSecondaryLookup: Boolean) {}
}
