package welletor

import org.junit.Assert.assertEquals
import org.junit.Test

class URLTest {
    @Test
    fun parsesAndBuildsALinkWithUserinfoQueryAndFragment() {
        val u = URL.parse("naive+https://user:p%40ss@example.com:8443/path?padding=true&extra-headers=a%20b#My%20Server")
        assertEquals("naive+https", u.scheme)
        assertEquals("user", u.username)
        assertEquals("p@ss", u.password)
        assertEquals("example.com", u.host)
        assertEquals(8443, u.port)
        assertEquals("/path", u.path)
        assertEquals("true", u.getQueryParameter("padding"))
        assertEquals("a b", u.getQueryParameter("extra-headers"))
        assertEquals("My Server", u.fragment)
        assertEquals(
            "naive+https://user:p%40ss@example.com:8443/path?padding=true&extra-headers=a%20b#My%20Server",
            u.getString()
        )

        // Outside the query a '+' is a plus, as in a base64 password.
        val plus = URL.parse("naive+https://user:YWJj+ZA==@example.com/a+b")
        assertEquals("YWJj+ZA==", plus.password)
        assertEquals("/a+b", plus.path)
    }

    @Test
    fun readsBracketedIpv6HostAndLeavesAnUnreadablePortOut() {
        val v6 = URL.parse("socks://[2001:db8::1]:1080")
        assertEquals("2001:db8::1", v6.host)
        assertEquals(1080, v6.port)
        assertEquals("socks://[2001:db8::1]:1080", v6.getString())

        val bad = URL.parse("http://[::1]:port")
        assertEquals("::1", bad.host)
        assertEquals(0, bad.port)
        assertEquals("http://[::1]", bad.getString())

        // A non-numeric tail after ':' keeps the whole text as host.
        assertEquals("host:abc", URL.parse("http://host:abc").host)
    }
}
