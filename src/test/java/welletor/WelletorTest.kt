package welletor

import org.junit.Assert.assertEquals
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

    @Test
    fun publicKeyPinHashesTheCertificatesKey() {
        val pem = """
            -----BEGIN CERTIFICATE-----
            MIIBezCCASGgAwIBAgIUXXvvJqty8BWad/sL9Z6mUKwv/FswCgYIKoZIzj0EAwIw
            EzERMA8GA1UEAwwIcGluLnRlc3QwHhcNMjYxMjE3MTgyMjI1WhcNMzYxMjE0MTgy
            MjI1WjATMREwDwYDVQQDDAhwaW4udGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEH
            A0IABFFOS6/MRpWIfz3aOTaLIXkB/qjyRQr05JESMH+RBUmGnugNUQJCnEFcvSnK
            5CccUsnmYPBt5kV1Kq98CRjszH6jUzBRMB0GA1UdDgQWBBToim4copdnOy60SFAZ
            Xh2i4gqI8TAfBgNVHSMEGDAWgBToim4copdnOy60SFAZXh2i4gqI8TAPBgNVHRMB
            Af8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQCuD8yrTYS2hzi7Ey1OgUmvvmFq
            OOBuX5fIpLsU8cfCagIgJRj4nllCNzOKzO1707/bxKkIaHwgTah8b5GgozfrbcA=
            -----END CERTIFICATE-----
        """.trimIndent()
        // The key's SubjectPublicKeyInfo hash, as openssl pkey -pubin -outform der | sha256sum gives it.
        assertEquals("0f9c01b5f090f2992e631e8dcac8b27b982e2d68549e2b17f080b08c9ae86c0d",
            Welletor.calculatePEMCertPublicKeySHA256Hash(pem))
    }
}
