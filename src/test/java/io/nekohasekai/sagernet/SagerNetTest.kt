package io.nekohasekai.sagernet

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.utils.CrashHandler
import io.nekohasekai.sagernet.utils.FobosDiagnostics
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SagerNetTest {

    @Test
    fun appStartsWithCrashHandlerWhoseReportReachesTheDiagnostics() {
        assertSame(app, SagerNet.application)
        assertSame(CrashHandler, Thread.getDefaultUncaughtExceptionHandler())

        Thread({ throw IllegalStateException("boom in worker") }, "fobos-worker").apply { start(); join() }

        val crash = File(app.noBackupFilesDir, "crash/last_crash.log").readText()
        assertTrue(crash, crash.startsWith(CrashHandler.buildReportHeader().lineSequence().first()))
        assertTrue(crash, crash.contains("app=${app.packageName} ") && crash.contains("thread=fobos-worker\n"))
        assertTrue(crash, crash.contains("java.lang.IllegalStateException: boom in worker\n\tat "))
        val report = FobosDiagnostics.exportReport().readText()
        assertTrue(report.contains("---- last crash ----") && report.contains("boom in worker"))
    }

    @Test
    fun currentProfileIsTheDataStoreProfileFromTheDatabase() {
        DataStore.currentProfile = 0L
        assertNull(SagerNet.currentProfile)
        val profile = runBlocking {
            ProfileManager.createProfile(0L, NaiveBean().apply { serverAddress = "127.0.0.1"; serverPort = 4443 })
        }
        DataStore.currentProfile = profile.id
        assertEquals(profile.id, SagerNet.currentProfile?.id)
    }

    @Test
    fun logsAreTaggedWithTheCallingClass() {
        val lambda = { Logs.w("from a lambda", IllegalArgumentException("bad")) }
        lambda()
        val line = ShadowLog.getLogs().last()
        assertEquals("SagerNetTest", line.tag)
        assertTrue(line.msg, line.msg.startsWith("from a lambda\njava.lang.IllegalArgumentException: bad"))
    }
}
