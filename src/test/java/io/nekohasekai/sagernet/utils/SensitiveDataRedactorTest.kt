package io.nekohasekai.sagernet.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class SensitiveDataRedactorTest {

    // Journal lines as FobosDiagnostics.record writes them, from the code's own log texts.
    private val journal = """
        2026-12-17 14:32:03.123 UTC I/FobosWatchdog: FOBOS Watchdog path ok: server=elapsed=41ms resolve=3ms connect=38ms endpoint=vps7.example.net:443 network=wifi validated=true; tunnel=target=connectivitycheck.gstatic.com elapsed=120ms
        2026-12-17 14:32:04.005 UTC I/FobosLayeredProbe: naive proto=https endpoint=vps7.example.net:443 final=203.0.113.7:443 socks=127.0.0.1:2080 dns=tcp://1.1.1.1 tun=172.19.0.2 server=UseIPv4
        2026-12-17 14:32:05.200 UTC I/FobosRemoteConfig: FOBOS remote: token imported sid=a1b2c3d4 daysLeft=30
        2026-12-17 14:32:06.000 UTC W/MainActivity: import of foboslink://token/FBS1.eyJzaWQiOiJhYmMifQ.c2lnbmF0dXJl failed; link naive+https://alice:s3cr3t@vps7.example.net:443#Fobos
        2026-12-17 14:32:07.000 UTC I/FobosConfigAuditor: {"uuid":"5f1c6a2e-0b7d-4c1e-9a3b-2d4e6f8a0b1c","password": "hunter2","public_key":"Zx9Qm3Lk2Jh7Gf5Ds1Ap0Ow8Ie6Ur4Ty2Bn5Mv3Cx1"}
        2026-12-17 14:32:08.000 UTC E/LocalResolver: connect to /2a01:4f8:c17:abcd::1 and 198.51.100.20 failed, key Zx9Qm3Lk2Jh7Gf5Ds1Ap0Ow8Ie6Ur4Ty2Bn5Mv3Cx1 id 0f3c2b1a-9e8d-4c7b-8a6f-5e4d3c2b1a09 route 2000::/3 via fe80::1
    """.trimIndent()

    private val redacted = """
        2026-12-17 14:32:03.123 UTC I/FobosWatchdog: FOBOS Watchdog path ok: server=elapsed=41ms resolve=3ms connect=38ms endpoint=***:443 network=wifi validated=true; tunnel=target=connectivitycheck.gstatic.com elapsed=120ms
        2026-12-17 14:32:04.005 UTC I/FobosLayeredProbe: naive proto=https endpoint=***:443 final=***:443 socks=127.0.0.1:2080 dns=tcp://1.1.1.1 tun=172.19.0.2 server=UseIPv4
        2026-12-17 14:32:05.200 UTC I/FobosRemoteConfig: FOBOS remote: token imported sid=*** daysLeft=30
        2026-12-17 14:32:06.000 UTC W/MainActivity: import of foboslink://token/*** failed; link naive+https://***@***:443#Fobos
        2026-12-17 14:32:07.000 UTC I/FobosConfigAuditor: {"uuid":"***","password": "***","public_key":"***"}
        2026-12-17 14:32:08.000 UTC E/LocalResolver: connect to /<ipv6> and <ip> failed, key *** id <uuid> route 2000::/3 via fe80::1
    """.trimIndent()

    @Test
    fun masksSecretsInJournalLinesAndKeepsTheRest() {
        assertEquals(redacted, SensitiveDataRedactor.redact(journal))
        // The diagnostics' own parsing still reads the redacted line.
        assertEquals("41", Regex("server=elapsed=(\\d+)ms").find(redacted)?.groupValues?.get(1))
    }

    @Test
    fun secondPassChangesNothing() {
        assertEquals(redacted, SensitiveDataRedactor.redact(SensitiveDataRedactor.redact(journal)))
        val bare = "token FBS1.eyJzaWQiOiJ4In0.c2ln Authorization: Bearer abc.def server=[2001:db8::5]:443"
        val once = SensitiveDataRedactor.redact(bare)
        assertEquals("token FBS1.*** Authorization: *** server=***:443", once)
        assertEquals(once, SensitiveDataRedactor.redact(once))
    }
}
