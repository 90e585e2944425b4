package welletor

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WelletorTest {
    @Test
    fun tellsIpLiteralsFromNames() {
        assertTrue(Welletor.isIP("192.168.1.1"))
        assertTrue(Welletor.isIPv4("10.0.0.1"))
        assertFalse(Welletor.isIPv6("10.0.0.1"))
        assertTrue(Welletor.isIPv6("2001:db8::1"))
        assertFalse(Welletor.isIPv4("2001:db8::1"))
        assertFalse(Welletor.isIP("example.com"))
        assertFalse(Welletor.isIP("999.1.1.1"))
    }
}
