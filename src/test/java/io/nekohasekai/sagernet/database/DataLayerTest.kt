package io.nekohasekai.sagernet.database

import androidx.preference.PreferenceDataStore
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import io.nekohasekai.sagernet.group.RawUpdater
import io.nekohasekai.sagernet.ktx.parseShareLinks
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    private fun naive(name: String, host: String = "h.example") = NaiveBean().apply {
        this.name = name
        serverAddress = host
        serverPort = 443
    }

    @Test
    fun bypassIsStoredUnderBypassModeAndTellsListeners() {
        val keys = mutableListOf<String>()
        val listener = object : OnPreferenceDataStoreChangeListener {
            override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
                keys += key
            }
        }
        assertTrue(DataStore.bypass)
        assertEquals(FobosDeployment.REMOTE_DNS, DataStore.remoteDns)
        DataStore.configurationStore.registerChangeListener(listener)
        DataStore.bypass = false
        DataStore.configurationStore.unregisterChangeListener(listener)
        DataStore.bypass = true
        assertEquals(listOf("bypassMode"), keys)
        assertEquals(true, DataStore.configurationStore.getBoolean("bypassMode"))
        assertNull(DataStore.configurationStore.getInt("never-written"))
    }

    @Test
    fun experimentalFlagsAreParsed() {
        DataStore.experimentalFlags = "tunIPv4Address=10.0.0.1/30\n"
        assertEquals("10.0.0.1/30", DataStore.experimentalFlagsProperties.getProperty("tunIPv4Address"))
        DataStore.fobosQualityEngine = true
        assertFalse(DataStore.fobosQualityEngineRuntimeEnabled)
        DataStore.fobos04ExperimentalEnabled = true
        assertTrue(DataStore.fobosQualityEngineRuntimeEnabled)
    }

    @Test
    fun profilesAreCreatedCountedAndManaged() = runBlocking {
        val groupId = DataStore.selectedGroupForImport()
        val created = ProfileManager.createProfile(groupId, naive("first"))
        val read = SagerDatabase.proxyDao.getById(created.id)!!
        assertEquals("first", read.displayName())
        assertEquals("h.example", read.requireBean().serverAddress)
        assertEquals(1L, SagerDatabase.proxyDao.countByGroup(groupId))

        val managed = ProfileManager.fobosEnsureManagedProfile()
        assertEquals(managed.id, DataStore.selectedProxy)
        val bean = SagerDatabase.proxyDao.getById(managed.id)!!.naiveBean!!
        assertEquals(FobosDeployment.DEFAULT_PROFILE_NAME, bean.name)
        assertEquals(16, bean.insecureConcurrency)
        assertEquals(true, bean.noPostQuantum)
        // A second call finds the same profile instead of adding one.
        assertEquals(managed.id, ProfileManager.fobosEnsureManagedProfile().id)
        assertEquals(2L, SagerDatabase.proxyDao.countByGroup(groupId))
    }

    @Test
    fun subscriptionGroupsDoNotReceiveImports() = runBlocking {
        val subscription = GroupManager.createGroup(ProxyGroup(type = 1, name = "sub"))
        DataStore.selectedGroup = subscription.id
        val target = DataStore.selectedGroupForImport()
        assertNotEquals(subscription.id, target)
        assertTrue(SagerDatabase.groupDao.getById(target)!!.ungrouped)
    }

    @Test
    fun clearGroupDeletesOnlyItsProfiles() = runBlocking {
        val a = GroupManager.createGroup(ProxyGroup(name = "a"))
        val b = GroupManager.createGroup(ProxyGroup(name = "b", subscription = SubscriptionBean().apply {
            link = "https://127.0.0.1/s"
            type = 2
        }))
        ProfileManager.createProfile(a.id, naive("a1"))
        ProfileManager.createProfile(b.id, naive("b1"))
        GroupManager.clearGroup(a.id)
        assertEquals(0L, SagerDatabase.proxyDao.countByGroup(a.id))
        assertEquals(1L, SagerDatabase.proxyDao.countByGroup(b.id))
        val stored = SagerDatabase.groupDao.allGroups().first { it.id == b.id }
        assertEquals("https://127.0.0.1/s", stored.subscription?.link)
        assertEquals(2, stored.subscription?.type)
    }

    @Test
    fun statsRowsAreCreatedAndUpdated() {
        SagerDatabase.statsDao.create(StatsEntity(uid = 1000, tcpConnections = 1, udpConnections = 2, uplink = 3, downlink = 4))
        val row = SagerDatabase.statsDao.all().single()
        row.uplink += 10
        SagerDatabase.statsDao.update(listOf(row))
        assertEquals(StatsEntity(1000, 1, 2, 13, 4), SagerDatabase.statsDao.all().single())
    }

    @Test
    fun rulesDao() {
        val dao = SagerDatabase.rulesDao
        assertNull(dao.nextOrder())
        val id = dao.createRule(RuleEntity(name = "apps", userOrder = 1, enabled = true, packages = listOf("a.b", "c.d"), networkType = setOf("wifi")))
        dao.insert(listOf(RuleEntity(name = "off", userOrder = 2, packages = listOf("x.y")), RuleEntity(name = "nopkg", userOrder = 3, enabled = true)))
        val needed = dao.checkVpnNeeded().single()
        assertEquals(id, needed.id)
        assertEquals(listOf("a.b", "c.d"), needed.packages)
        assertEquals(setOf("wifi"), needed.networkType)
        assertEquals(4L, dao.nextOrder())
        dao.updateRule(needed.copy(enabled = false))
        assertTrue(dao.checkVpnNeeded().isEmpty())
        dao.deleteRule(needed)
        assertNull(dao.getById(id))
        assertEquals(2, dao.allRules().size)
    }

    @Test
    fun kryoFillsAnExportedGroupWithoutItsId() {
        val source = ProxyGroup(id = 77, name = "shared", type = 1, subscription = SubscriptionBean().apply { link = "https://127.0.0.1/x" })
        source.export = true
        val group = KryoConverters.deserialize(ProxyGroup().apply { export = true }, KryoConverters.serialize(source))
        assertEquals(0L, group.id)
        assertEquals("shared", group.name)
        assertEquals(1, group.type)
        assertEquals("https://127.0.0.1/x", group.subscription?.link)
    }

    @Test
    fun naiveLinkIsParsed() {
        val bean = parseShareLinks("naive+quic://u:p%40ss@srv.example:8443?insecure-concurrency=4#My%20Server")
            .single() as NaiveBean
        assertEquals("quic", bean.proto)
        assertEquals("srv.example", bean.serverAddress)
        assertEquals(8443, bean.serverPort)
        assertEquals("u", bean.username)
        assertEquals("p@ss", bean.password)
        assertEquals(4, bean.insecureConcurrency)
        assertEquals("My Server", bean.displayName())
        assertTrue(runCatching { parseShareLinks("just text, no link") }.isFailure)
    }

    @Test
    fun rawUpdaterReadsLinesAndBase64() {
        val text = "naive+https://a:b@one.example:443#one\n\nnot a link\nnaive+https://c:d@two.example#two\n"
        assertEquals(listOf("one", "two"), RawUpdater.parseRaw(text)!!.map { it.name })
        val encoded = Base64.getEncoder().encodeToString(text.toByteArray())
        assertEquals(listOf("one", "two"), RawUpdater.parseRaw(encoded)!!.map { it.name })
        assertNull(RawUpdater.parseRaw("nothing here"))
    }

    @Test
    fun learnedHostsKeepTheirName() {
        assertEquals("youtube.com", FobosAdaptiveRouteStore.normalizeHost("https://www.youtube.com/watch"))
        assertEquals("vk.com", FobosAdaptiveRouteStore.normalizeHost("vk.com"))
    }

    @Test
    fun singBoxGateFollowsArmAndDisarm() {
        assertFalse(DataStore.fobosSingBoxRuntimeAllowedForProfile(5))
        DataStore.fobosArmSingBoxRuntimeGateForProfile(5)
        assertTrue(DataStore.fobosSingBoxRuntimeAllowedForProfile(5))
        assertFalse(DataStore.fobosSingBoxRuntimeAllowedForProfile(6))
        DataStore.fobosDisarmSingBoxRuntimeGate()
        assertFalse(DataStore.fobosSingBoxRuntimeAllowedForProfile(5))
    }

    @Test
    fun qualityLedgerKeepsSamplesAcrossObservations() {
        DataStore.fobosQualityEngine = true
        DataStore.fobos04ExperimentalEnabled = true
        FobosQualityEngine.observe("tunnel", "keep alive", true, 100L)
        FobosQualityEngine.observe("tunnel", "keep alive", true, 200L)
        val metric = FobosQualityEngine.snapshot().metrics.single()
        assertEquals("tunnel:keep-alive", metric.key)
        assertEquals(2, metric.samples)
    }

    @Test
    fun pinsAndMetricsFromBeforeARebootAgeByTheWallClock() {
        DataStore.fobosBestIpCdnBrain = true
        DataStore.fobosQualityEngine = true
        DataStore.fobos04ExperimentalEnabled = true
        val halfHourAgo = System.currentTimeMillis() - 30 * 60_000L
        DataStore.configurationStore.putString("fobosBestIpCdnLedgerV1", "rutracker.org|192.0.2.1|3|3|0|200|$halfHourAgo")
        DataStore.configurationStore.putString("fobosFallbackSensitiveRouteLedgerV1", "rutracker.org|192.0.2.1|3|3|0|200|$halfHourAgo|probe")
        DataStore.configurationStore.putString("fobosQualityEngineLedgerV1",
            (1..96).joinToString("\n") { "server:old$it|server|old$it|1|1|0|100|100|1|$halfHourAgo|0" })

        assertTrue(FobosBestIpCdnBrain.hostOverrides().isEmpty())
        assertNull(FobosFallbackSensitiveRoutePolicy.pinnedIp("rutracker.org"))
        FobosFallbackSensitiveRoutePolicy.observeCandidate("rutracker.org", "192.0.2.2", true, 100L, "probe")
        assertEquals("192.0.2.2", FobosFallbackSensitiveRoutePolicy.pinnedIp("rutracker.org"))
        FobosQualityEngine.observe("tunnel", "keepalive", true, 50L)
        assertTrue(FobosQualityEngine.snapshot().metrics.any { it.key == "tunnel:keepalive" })
    }
}
