package io.nekohasekai.sagernet.utils

import android.net.Network
import android.os.SystemClock
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosDeployment
import io.nekohasekai.sagernet.ktx.listByLineOrComma
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

object FobosLayeredProbe {

    private fun remoteDnsEndpoint(): Pair<String, Int>? {
        val remoteDns = listByLineOrComma(DataStore.remoteDns)
            .firstOrNull { it.trim().startsWith("tcp://", true) }
            ?.trim()
            ?: FobosDeployment.resolveRuntimeDns(DataStore.remoteDns)
                .takeIf { it.startsWith("tcp://", true) }
            ?: return null
        val uri = URI(remoteDns)
        val host = uri.host ?: return null
        return host to if (uri.port > 0) uri.port else 53
    }

    private fun queryRemoteTcpDns(network: Network, host: String, port: Int, domain: String, queryType: Int): List<String> {
        val query = buildDnsQuery(domain, queryType)
        return network.socketFactory.createSocket().use { socket ->
            socket.soTimeout = 900
            socket.connect(InetSocketAddress(host, port), 700)
            queryTcpDnsOnConnectedSocket(socket, query, queryType)
        }
    }

    private fun tunneledRemoteDns(host: String, queryType: Int): DnsProbe {
        val remoteDns = listByLineOrComma(DataStore.remoteDns)
            .firstOrNull { it.trim().startsWith("tcp://", true) }
            ?.trim()
            ?: FobosDeployment.resolveRuntimeDns(DataStore.remoteDns)
                .takeIf { it.startsWith("tcp://", true) }
            ?: return DnsProbe(false, 0L, emptyList(), listOf("no-tcp-remote-dns"))
        return tunneledTcpDns(remoteDns, host, queryType, "remote")
    }

    private fun tunneledFallbackDns(host: String, queryType: Int): DnsProbe {
        return tunneledTcpDns(FobosDeployment.resolveRuntimeDns("tcp://1.1.1.1"), host, queryType, "fallback")
    }

    private fun tunneledTcpDns(serverUrl: String, host: String, queryType: Int, label: String): DnsProbe {
        val servers = (listOf(serverUrl) + FobosDeployment.TUNNELED_EMERGENCY_DNS)
            .mapNotNull { tcpDnsEndpoint(it) }
            .distinct()
        if (servers.isEmpty()) return DnsProbe(false, 0L, emptyList(), listOf("$label-host-empty"))
        val start = SystemClock.elapsedRealtime()
        val errors = mutableListOf<String>()
        for ((index, server) in servers.withIndex()) {
            val result = runCatching {
                Socket().use { socket ->
                    socket.soTimeout = 900
                    socket.connect(InetSocketAddress("", DataStore.socksPort), 700)
                    val input = socket.getInputStream()
                    val output = socket.getOutputStream()
                    openSocksTunnel(input, output, server.first, server.second)?.let { error(it) }
                    queryTcpDnsOnConnectedSocket(socket, buildDnsQuery(host, queryType), queryType)
                        .filterNot { isPoisoned(it) }
                        .distinct()
                }
            }
            val phase = if (index == 0) label else "$label-emergency"
            result.onSuccess { answers ->
                if (answers.isNotEmpty()) {
                    return DnsProbe(
                        ok = true,
                        elapsedMs = SystemClock.elapsedRealtime() - start,
                        answers = answers,
                        errors = emptyList(),
                    )
                } else {
                    errors += "$phase:empty"
                }
            }.onFailure { error ->
                errors += "$phase:${error.javaClass.simpleName}:${error.message.orEmpty()}"
            }
        }
        return DnsProbe(false, SystemClock.elapsedRealtime() - start, emptyList(), errors.distinct())
    }

    private fun tcpDnsEndpoint(serverUrl: String): Pair<String, Int>? {
        return runCatching {
            val uri = URI(serverUrl)
            val host = uri.host ?: return null
            host to if (uri.port > 0) uri.port else 53
        }.getOrNull()
    }

    private fun queryTcpDnsOnConnectedSocket(socket: Socket, query: ByteArray, queryType: Int): List<String> {
        DataOutputStream(socket.getOutputStream()).apply {
            writeShort(query.size)
            write(query)
            flush()
        }
        val stream = DataInputStream(socket.getInputStream())
        val length = stream.readUnsignedShort()
        val response = ByteArray(length).also { stream.readFully(it) }
        return parseDnsResponse(response, queryType)
    }

    private fun buildDnsQuery(domain: String, queryType: Int): ByteArray {
        val transactionId = (SystemClock.elapsedRealtime() and 0xffffL).toInt()
        return ByteArrayOutputStream().apply {
            writeDnsShort(transactionId)
            writeDnsShort(0x0100)
            writeDnsShort(1)
            writeDnsShort(0)
            writeDnsShort(0)
            writeDnsShort(0)
            domain.trim().trimEnd(*charArrayOf()).split(*charArrayOf()).forEach { label ->
                val bytes = label.toByteArray(Charsets.US_ASCII)
                require(bytes.size in 1..63) { "invalid DNS label" }
                write(bytes.size)
                write(bytes)
            }
            write(0)
            writeDnsShort(queryType)
            writeDnsShort(1)
        }.toByteArray()
    }

    private fun parseDnsResponse(packet: ByteArray, queryType: Int): List<String> {
        if (packet.size < 12) return emptyList()
        val questionCount = packet.readDnsShort(4)
        val answerCount = packet.readDnsShort(6)
        var offset = 12
        repeat(questionCount) {
            offset = packet.skipDnsName(offset) + 4
            if (offset > packet.size) return emptyList()
        }
        val answers = mutableListOf<String>()
        repeat(answerCount) {
            offset = packet.skipDnsName(offset)
            if (offset + 10 > packet.size) return answers
            val type = packet.readDnsShort(offset)
            val recordClass = packet.readDnsShort(offset + 2)
            val address = offset + 10
            val length = packet.readDnsShort(offset + 8)
            offset = address + length
            if (offset > packet.size) {
                // Truncated record data: resume right after the fixed record header.
                offset = address
                return@repeat
            }
            if (type == queryType && recordClass == 1 && (length == 4 || length == 16)) {
                InetAddress.getByAddress(packet.copyOfRange(address, offset)).hostAddress?.let(answers::add)
            }
        }
        return answers
    }

    private fun ByteArray.skipDnsName(start: Int): Int {
        var offset = start
        while (offset < size) {
            val length = this[offset].toInt() and 0xff
            if (length == 0) return offset + 1
            // A compression pointer ends the name after two bytes.
            if (length and 0xc0 == 0xc0) return offset + 2
            offset += 1 + length
        }
        return size
    }

    private fun ByteArray.readDnsShort(offset: Int): Int {
        return (this[offset].toInt() and 0xff shl 8) or (this[offset + 1].toInt() and 0xff)
    }

    private fun ByteArrayOutputStream.writeDnsShort(value: Int) {
        write((value shr 8) and 0xff)
        write(value and 0xff)
    }

    private fun readHttpStatusLine(input: InputStream): String {
        val bytes = ArrayList<Byte>(64)
        while (bytes.size < 256) {
            val read = input.read()
            if (read < 0 || read == '\n'.code) break
            if (read != '\r'.code) bytes += read.toByte()
        }
        return String(bytes.toByteArray(), Charsets.US_ASCII).ifBlank { "empty" }
    }

    // Reads until the blank line that ends the header block, or until the stream ends.
    private fun consumeHttpHeaders(input: InputStream) {
        var third = -1
        var second = -1
        var last = -1
        while (true) {
            val read = input.read()
            if (read < 0 || third == '\r'.code && second == '\n'.code && last == '\r'.code && read == '\n'.code) return
            third = second
            second = last
            last = read
        }
    }

    private fun dnsSummary(probe: DnsProbe): String {
        val poisoned = probe.answers.any { isPoisoned(it) }
        val ipv4 = probe.answers.count { it.contains('.') }
        val ipv6 = probe.answers.count { it.contains(':') }
        val status = when {
            poisoned -> "poisoned"
            probe.answers.isNotEmpty() -> ""
            probe.errors.isNotEmpty() -> "failed"
            else -> "empty"
        }
        return "$status/${probe.elapsedMs}${ipv4}${ipv6}" +
            "/sample=${probe.answers.take(3).joinToString(",")}" +
            "/errors=${probe.errors.take(2).joinToString("|")}"
    }

    private fun summarizeTimed(prefix: String, results: List<TimedProbe>): String {
        val ok = results.filter { it.ok }
        val failed = results.size - ok.size
        val latencies = ok.map { it.elapsedMs }
        val latency = if (latencies.isEmpty()) {
            "min=- avg=- max=-"
        } else {
            "min=${latencies.min()}ms avg=${latencies.average().toLong()}ms max=${latencies.max()}"
        }
        val errors = results.filterNot { it.ok }.take(2).joinToString("|") { it.detail }
        return "$prefix${ok.size}/${results.size} failed=$failed $latency errors=$errors"
    }
}
