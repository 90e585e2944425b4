package io.nekohasekai.sagernet.ktx

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.EOFException
import java.util.zip.Deflater

class KtxTest {

    @Test
    fun listByLineOrCommaSplitsOnBothAndDropsBlanks() {
        val text = " tcp://1.1.1.1 ,\r\nhttps://dns.example/dns-query\n\n,, local "
        val expected = listOf("tcp://1.1.1.1", "https://dns.example/dns-query", "local")
        assertEquals(expected, text.listByLineOrComma())
        assertEquals(expected, listByLineOrComma(text))
        assertEquals(emptyList<String>(), " \n ".listByLineOrComma())
    }

    @Test
    fun isHTTPorHTTPSURLTakesOnlyThoseSchemes() {
        assertTrue("HTTPS://sub.example/list".isHTTPorHTTPSURL())
        assertTrue(isHTTPorHTTPSURL("http://127.0.0.1:8080/s"))
        assertFalse("foboslink://subscription?url=x".isHTTPorHTTPSURL())
        assertFalse(isHTTPorHTTPSURL("ftp://example/x"))
        assertFalse("see https://example".isHTTPorHTTPSURL())
    }

    @Test
    fun zlibDecompressInflatesAndRejectsTruncatedData() {
        val plain = ByteArray(20_000) { (it % 7).toByte() }
        val deflater = Deflater().apply { setInput(plain); finish() }
        val packed = ByteArray(plain.size).let { it.copyOf(deflater.deflate(it)) }
        assertArrayEquals(plain, packed.zlibDecompress())
        try {
            packed.copyOf(packed.size / 2).zlibDecompress()
            throw AssertionError("truncated data inflated")
        } catch (_: EOFException) {
        }
    }

    @Test
    fun readableMessageFallsBackToTheClassName() {
        assertEquals("no route", IllegalStateException("no route").readableMessage)
        assertEquals("NullPointerException", NullPointerException().readableMessage)
    }
}
