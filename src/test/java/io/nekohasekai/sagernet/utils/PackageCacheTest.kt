package io.nekohasekai.sagernet.utils

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import io.nekohasekai.sagernet.ktx.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PackageCacheTest {

    private fun install(name: String, uid: Int) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; this.uid = uid }
        },
    )

    @Test
    fun mapsInstalledPackagesToUidsUntilReloaded() {
        install("org.telegram.messenger", 10123)
        PackageCache.reload()
        assertEquals(10123, PackageCache.get("org.telegram.messenger"))
        assertNull(PackageCache.get("org.thunderdog.challegram"))

        // Installed after the load: unseen until reload().
        install("org.thunderdog.challegram", 10124)
        PackageCache.awaitLoadSync()
        assertNull(PackageCache.get("org.thunderdog.challegram"))
        PackageCache.reload()
        assertEquals(10124, PackageCache.get("org.thunderdog.challegram"))
    }
}
