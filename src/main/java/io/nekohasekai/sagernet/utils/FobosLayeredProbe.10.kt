package io.nekohasekai.sagernet.utils

import android.net.Network
import android.os.Build
import android.os.SystemClock
import io.nekohasekai.sagernet.database.DataStore
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object FobosLayeredProbe {

    private enum class LocalTunnelMode(val label: String) {
        SOCKS("socks"),
        HTTP("http")
    }

    private fun probeTlsGetViaLocalProxy(
        mode: LocalTunnelMode,
        host: String,
        connectHost: String,
        path: String,
        bytesLimit: Int,
        readTimeoutMs: Int
    ): TimedProbe {
        val start = SystemClock.elapsedRealtime()
        return runCatching {
            val local = Socket()
            local.soTimeout = readTimeoutMs
            val port = if (mode == LocalTunnelMode.SOCKS) DataStore.socksPort else DataStore.httpPort
            local.connect(InetSocketAddress("", port), 3500)
            val connectedAt = SystemClock.elapsedRealtime()
            val tunnelError = when (mode) {
                LocalTunnelMode.SOCKS -> openSocksTunnel(local.getInputStream(), local.getOutputStream(), connectHost, 443)
                LocalTunnelMode.HTTP -> openHttpConnectTunnel(local.getInputStream(), local.getOutputStream(), connectHost, 443)
            }
            if (tunnelError != null) {
                local.close()
                return TimedProbe(false, SystemClock.elapsedRealtime() - start, "status=failed mode=${mode.label} connectHost=$connectHost $tunnelError")
            }
            val tunnelReadyAt = SystemClock.elapsedRealtime()
            // The TLS socket wraps the tunnelled socket and closes it together with itself
            val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(local, host, 443, true) as SSLSocket
            ssl.soTimeout = readTimeoutMs
            ssl.use { stream ->
                stream.startHandshake()
                val handshakeReadyAt = SystemClock.elapsedRealtime()
                val request = buildString {
                    append("GET ").append(path).append(" HTTP/1.1\r\n")
                    append("Host: ").append(host).append("\r\n")
                    append("User-Agent: Mozilla/5.0 (Linux; Android ").append(Build.VERSION.RELEASE)
                        .append("; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36 FOBOS-Link-Probe/0.3.218\r\n")
                    append("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8\r\n")
                    append("Accept-Language: ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7\r\n")
                    append("Accept-Encoding: identity\r\n")
                    append("Upgrade-Insecure-Requests: 1\r\n")
                    append("Sec-Fetch-Dest: document\r\n")
                    append("Sec-Fetch-Mode: navigate\r\n")
                    append("Sec-Fetch-Site: none\r\n")
                    append("Connection: close\r\n\r\n")
                }
                stream.outputStream.write(request.toByteArray(Charsets.US_ASCII))
                stream.outputStream.flush()
                val read = readHttpProbeBytes(stream.inputStream, bytesLimit)
                val finished = SystemClock.elapsedRealtime()
                val downloadMs = (finished - handshakeReadyAt).coerceAtLeast(1)
                val downloadKbps = bytesToKbps(read.bytes.toLong(), downloadMs)
                val ok = read.status == "" || read.status == "partial-max"
                TimedProbe(
                    ok,
                    finished - start,
                    "status=${read.status} mode=${mode.label} connectHost=$connectHost " +
                        "http='${read.statusLine}' local=${connectedAt - start}ms tunnel=${tunnelReadyAt - connectedAt}ms tls=${handshakeReadyAt - tunnelReadyAt}ms " +
                        "firstByte=${read.firstByteMs ?: -1}ms bytes=${read.bytes}" +
                        "$downloadKbps total=${finished - start}"
                )
            }
        }.getOrElse { throwable ->
            val elapsed = SystemClock.elapsedRealtime() - start
            TimedProbe(
                false,
                elapsed,
                "status=failed mode=${mode.label} connectHost=$connectHost elapsed=${elapsed}ms error=${throwable.javaClass.simpleName}: ${throwable.message ?: ""}"
            )
        }
    }

    private fun probeDirectTlsGet(
        network: Network?,
        host: String,
        path: String,
        bytesLimit: Int,
        readTimeoutMs: Int
    ): TimedProbe {
        val start = SystemClock.elapsedRealtime()
        return runCatching {
            val underlay = network?.socketFactory?.createSocket() ?: Socket()
            underlay.soTimeout = readTimeoutMs
            underlay.connect(InetSocketAddress(host, 443), 3500)
            val connectedAt = SystemClock.elapsedRealtime()
            val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(underlay, host, 443, true) as SSLSocket
            ssl.soTimeout = readTimeoutMs
            ssl.use { stream ->
                stream.startHandshake()
                val handshakeReadyAt = SystemClock.elapsedRealtime()
                val request = buildString {
                    append("GET ").append(path).append(" HTTP/1.1\r\n")
                    append("Host: ").append(host).append("\r\n")
                    append("User-Agent: Mozilla/5.0 (Linux; Android ").append(Build.VERSION.RELEASE)
                        .append("; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36 FOBOS-Link-Probe/0.3.218\r\n")
                    append("Accept: application/octet-stream,*/*\r\n")
                    append("Accept-Encoding: identity\r\n")
                    append("Connection: close\r\n\r\n")
                }
                stream.outputStream.write(request.toByteArray(Charsets.US_ASCII))
                stream.outputStream.flush()
                val read = readHttpProbeBytes(stream.inputStream, bytesLimit)
                val finished = SystemClock.elapsedRealtime()
                val downloadMs = (finished - handshakeReadyAt).coerceAtLeast(1)
                val downloadKbps = bytesToKbps(read.bytes.toLong(), downloadMs)
                val ok = read.status == "" || read.status == "partial-max"
                TimedProbe(
                    ok,
                    finished - start,
                    "status=${read.status} mode=direct-underlay connectHost=$host " +
                        "http='${read.statusLine}' local=0ms tunnel=${connectedAt - start}ms tls=${handshakeReadyAt - connectedAt}ms " +
                        "firstByte=${read.firstByteMs ?: -1}ms bytes=${read.bytes}" +
                        "$downloadKbps total=${finished - start}"
                )
            }
        }.getOrElse { throwable ->
            val elapsed = SystemClock.elapsedRealtime() - start
            TimedProbe(
                false,
                elapsed,
                "status=failed mode=direct-underlay connectHost=$host elapsed=${elapsed}ms error=${throwable.javaClass.simpleName}: ${throwable.message ?: ""}"
            )
        }
    }

    private fun openHttpConnectTunnel(
        input: InputStream,
        output: OutputStream,
        host: String,
        port: Int
    ): String? {
        val request = buildString {
            append("CONNECT ").append(host).append(":").append(port).append(" HTTP/1.1\r\n")
            append("Host: ").append(host).append(":").append(port).append("\r\n")
            append("Proxy-Connection: keep-alive\r\n\r\n")
        }
        output.write(request.toByteArray(Charsets.US_ASCII))
        output.flush()
        val status = readHttpStatusLine(input)
        consumeHttpHeaders(input)
        return if (status.contains(" 200 ")) null else "stage=http-connect reply=$status"
    }

    private fun openSocksTunnel(
        input: InputStream,
        output: OutputStream,
        host: String,
        port: Int
    ): String? {
        output.write(byteArrayOf())
        output.flush()
        val methodReply = readFully(input, 2)
        if (methodReply[0].toInt() != 5 || methodReply[1].toInt() != 0) {
            return "stage=method reply=${methodReply.joinToString(",")}"
        }

        val ipv4 = parseIpv4Bytes(host)
        if (ipv4 != null) {
            output.write(byteArrayOf())
            output.write(ipv4)
        } else {
            val domain = host.toByteArray(Charsets.UTF_8)
            output.write(byteArrayOf())
            output.write(domain)
        }
        output.write(byteArrayOf((port shr 8).toByte(), (port and 0xFF).toByte()))
        output.flush()

        val reply = readFully(input, 4)
        val replyCode = reply[1].toInt() and 0xFF
        consumeSocksAddress(input, reply[3].toInt() and 0xFF)
        readFully(input, 2)
        return if (replyCode == 0) null else "stage=connect reply=$replyCode"
    }

    private fun parseIpv4Bytes(value: String): ByteArray? {
        val parts = value.split('.')
        if (parts.size != 4) return null
        return ByteArray(4) { index ->
            val number = parts[index].toIntOrNull() ?: return null
            if (number !in 0..255) return null
            number.toByte()
        }
    }

    private fun readHttpProbeBytes(input: InputStream, bytesLimit: Int): HttpReadResult {
        val readStartedAt = SystemClock.elapsedRealtime()
        val buffer = ByteArray(8192)
        val output = ByteArrayOutputStream()
        var headerEnd = -1
        var statusLine = "unknown"
        var contentLength: Int? = null
        var expectedTotal: Int? = null
        var firstByteMs: Long? = null

        while (output.size() < bytesLimit) {
            val read = try {
                input.read(buffer, 0, minOf(buffer.size, bytesLimit - output.size()))
            } catch (_: SocketTimeoutException) {
                return HttpReadResult(if (output.size() > 0) "partial-timeout" else "timeout", statusLine, output.size(), firstByteMs)
            }
            if (read < 0) break
            if (read == 0) continue
            if (firstByteMs == null) {
                firstByteMs = SystemClock.elapsedRealtime() - readStartedAt
            }
            output.write(buffer, 0, read)

            if (headerEnd < 0) {
                val current = output.toByteArray()
                headerEnd = findHeaderEnd(current)
                if (headerEnd >= 0) {
                    val headers = current.copyOfRange(0, headerEnd).toString(Charsets.ISO_8859_1)
                    statusLine = headers.lineSequence().firstOrNull()?.ifBlank { "unknown" } ?: "unknown"
                    val status = statusLine.split(*CharArray(0)).getOrNull(1)?.toIntOrNull()
                    contentLength = Regex("(?i)\\r?\\ncontent-length:\\s*(\\d+)").find("\n$headers")
                        ?.groupValues
                        ?.getOrNull(1)
                        ?.toIntOrNull()
                    // Responses without a body end right after the header block
                    expectedTotal = when {
                        status == 204 || status == 304 -> headerEnd + 4
                        contentLength != null -> minOf(headerEnd + 4 + contentLength, bytesLimit)
                        else -> null
                    }
                    if (expectedTotal != null && output.size() >= expectedTotal) {
                        return HttpReadResult("", statusLine, output.size(), firstByteMs)
                    }
                }
            } else if (expectedTotal != null && output.size() >= expectedTotal) {
                return HttpReadResult("", statusLine, output.size(), firstByteMs)
            }
        }
        return HttpReadResult(if (output.size() >= bytesLimit) "partial-max" else "", statusLine, output.size(), firstByteMs)
    }

    private fun findHeaderEnd(data: ByteArray): Int {
        for (index in 0 until data.size - 3) {
            if (data[index] == '\r'.code.toByte() &&
                data[index + 1] == '\n'.code.toByte() &&
                data[index + 2] == '\r'.code.toByte() &&
                data[index + 3] == '\n'.code.toByte()
            ) {
                return index
            }
        }
        return -1
    }

    private fun readFully(input: InputStream, size: Int): ByteArray {
        val result = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val read = input.read(result, offset, size - offset)
            check(read >= 0) { "unexpected EOF" }
            offset += read
        }
        return result
    }

    private fun consumeSocksAddress(input: InputStream, addressType: Int) {
        when (addressType) {
            1 -> readFully(input, 4)
            3 -> {
                val length = readFully(input, 1)[0].toInt() and 0xFF
                readFully(input, length)
            }
            4 -> readFully(input, 16)
        }
    }

}
