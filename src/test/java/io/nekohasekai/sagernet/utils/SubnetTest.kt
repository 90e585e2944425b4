package io.nekohasekai.sagernet.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SubnetTest {

    private fun parse(text: String) = Subnet.fromString(text)?.let { "${it.address.hostAddress}/${it.prefixSize}" }

    @Test
    fun parsesIpv4() {
        assertEquals("10.0.0.0/8", parse("10.0.0.0/8"))
        assertEquals("198.18.0.0/15", parse(" 198.18.0.0/15 "))
        assertEquals("172.19.0.2/32", parse("172.19.0.2"))
    }

    @Test
    fun parsesIpv6() {
        assertEquals("fc00:0:0:0:0:0:0:0/18", parse("fc00::/18"))
        assertEquals("2000:0:0:0:0:0:0:0/3", parse("2000::/3"))
        assertEquals("fdfe:dcba:9876:0:0:0:0:1/126", parse("fdfe:dcba:9876::1/126"))
        assertEquals("64:ff9b:0:0:0:0:a00:1/128", parse("64:ff9b::10.0.0.1"))
        assertEquals("0:0:0:0:0:0:0:0/0", parse("::/0"))
    }

    @Test
    fun rejectsBadInputWithoutLookingNamesUp() {
        listOf(
            "", "example.com/24", "localhost", "10.0.0.256/8", "10.0.0/8", "10.0.0.0/33", "10.0.0.0/-1",
            "10.0.0.0/x", "10.0.0.0/8/8", "1::2::3", "fc00::/129", "1:2:3:4:5:6:7:8:9", "12345::", "::g",
            "1:2:3:4:5:6:7", "١٠.0.0.0/8",
        ).forEach { assertNull(it, parse(it)) }
    }
}
