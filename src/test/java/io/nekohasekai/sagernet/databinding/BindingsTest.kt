package io.nekohasekai.sagernet.databinding

import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.viewbinding.ViewBinding
import io.nekohasekai.sagernet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Every binding inflates its layout under the app theme: each id present with the bound view class. */
@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    private val inflater = LayoutInflater.from(
        ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Fobos)
    )

    @Test
    fun everyBindingInflates() {
        val names = listOf(
            "About", "AppList", "Apps", "AppsItem", "AssetItem", "Assets", "Backup", "Debug",
            "EditConfig", "FobosDrawerHeader", "GroupItem", "IconListItem2", "LinkDialog", "Main",
            "Network", "ObfsLocal", "ProbeCert", "Profile", "ProgressList", "SettingsActivity",
            "Stun", "Traffic", "TrafficItem", "TrafficList", "V2rayPlugin",
        )
        for (name in names) {
            val binding = Class.forName("io.nekohasekai.sagernet.databinding.Layout${name}Binding")
                .getMethod("inflate", LayoutInflater::class.java)
                .invoke(null, inflater) as ViewBinding
            assertNotNull(name, binding.root)
        }
    }

    @Test
    fun drawerHasTheScreensTheActionsAndTheHeader() {
        val main = LayoutMainBinding.inflate(inflater)
        val menu = main.navView.menu
        val ids = (0 until menu.size()).map { menu.getItem(it).itemId }
        assertEquals(
            listOf(
                R.id.nav_configuration, R.id.nav_network_status, R.id.nav_settings,
                R.id.nav_whitelist, R.id.nav_trust_center, R.id.nav_fobos_update,
                R.id.nav_fobos_killswitch, R.id.nav_fobos_location,
            ),
            ids,
        )
        assertNotNull(main.navView.getHeaderView(0).findViewById<TextView>(R.id.fobos_drawer_version))
    }
}
