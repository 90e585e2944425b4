package io.nekohasekai.sagernet.utils

import java.net.InetAddress

/** An address with a prefix length, e.g. 10.0.0.0/8 or fc00::/18. */
class Subnet(val address: InetAddress, val prefixSize: Int) {

    override fun toString() = "${address.hostAddress}/$prefixSize"

    companion object {

        /**
         * "address/prefix", or a bare address for a single host. Only numeric addresses parse, so
         * nothing is ever looked up by name; anything else, or a prefix out of range, gives null.
         */
        fun fromString(value: String): Subnet? {
            val parts = value.trim().split('/')
            if (parts.size > 2) return null
            val bytes = (if (':' in parts[0]) parseV6(parts[0]) else parseV4(parts[0])) ?: return null
            val bits = bytes.size * 8
            val prefix = if (parts.size == 2) parts[1].toIntOrNull() ?: return null else bits
            if (prefix !in 0..bits) return null
            return Subnet(InetAddress.getByAddress(bytes), prefix)
        }

        private fun parseV4(text: String): ByteArray? {
            val octets = text.split('.')
            if (octets.size != 4) return null
            return ByteArray(4) {
                val octet = octets[it]
                if (octet.isEmpty() || octet.length > 3 || !octet.all { c -> c in '0'..'9' }) return null
                octet.toInt().takeIf { n -> n <= 255 }?.toByte() ?: return null
            }
        }

        private fun parseV6(text: String): ByteArray? {
            var s = text
            // A dotted IPv4 tail (e.g. ::ffff:10.0.0.1) stands for the last two groups.
            if ('.' in s) {
                val v4 = parseV4(s.substringAfterLast(':')) ?: return null
                s = s.substringBeforeLast(':') + ":%x:%x".format(
                    (v4[0].toInt() and 0xff) shl 8 or (v4[1].toInt() and 0xff),
                    (v4[2].toInt() and 0xff) shl 8 or (v4[3].toInt() and 0xff),
                )
            }
            val halves = s.split("::")
            if (halves.size > 2) return null
            fun groups(half: String) = if (half.isEmpty()) emptyList() else half.split(':')
            val head = groups(halves[0])
            val tail = if (halves.size == 2) groups(halves[1]) else emptyList()
            val missing = 8 - head.size - tail.size
            if (if (halves.size == 2) missing < 1 else missing != 0) return null
            val words = head + List(missing) { "0" } + tail
            val bytes = ByteArray(16)
            words.forEachIndexed { i, word ->
                if (word.isEmpty() || word.length > 4 || !word.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
                val n = word.toInt(16)
                bytes[i * 2] = (n shr 8).toByte()
                bytes[i * 2 + 1] = n.toByte()
            }
            return bytes
        }
    }
}
