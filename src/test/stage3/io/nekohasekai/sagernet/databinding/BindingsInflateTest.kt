package io.nekohasekai.sagernet.databinding

import android.view.LayoutInflater
import android.view.ContextThemeWrapper
import androidx.fragment.app.FragmentContainerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import io.nekohasekai.sagernet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each binding inflates its layout: every id it binds is there, with the view class it casts to. */
@RunWith(RobolectricTestRunner::class)
class BindingsInflateTest {
    private val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Fobos))

    @Test
    fun everyBindingInflatesItsLayout() {
        val bindings = listOf<(LayoutInflater) -> ViewBinding>(
            LayoutAboutBinding::inflate, LayoutAppListBinding::inflate, LayoutAppsBinding::inflate,
            LayoutAppsItemBinding::inflate, LayoutAssetItemBinding::inflate, LayoutAssetsBinding::inflate,
            LayoutBackupBinding::inflate, LayoutDebugBinding::inflate, LayoutEditConfigBinding::inflate,
            LayoutFobosDrawerHeaderBinding::inflate, LayoutGroupItemBinding::inflate,
            LayoutIconListItem2Binding::inflate, LayoutLinkDialogBinding::inflate, LayoutMainBinding::inflate,
            LayoutNetworkBinding::inflate, LayoutObfsLocalBinding::inflate, LayoutProbeCertBinding::inflate,
            LayoutProfileBinding::inflate, LayoutProgressListBinding::inflate,
            LayoutSettingsActivityBinding::inflate, LayoutStunBinding::inflate, LayoutTrafficBinding::inflate,
            LayoutTrafficItemBinding::inflate, LayoutTrafficListBinding::inflate,
            LayoutV2rayPluginBinding::inflate,
        )
        // A missing id or a view of another class throws here.
        bindings.forEach { assertNotNull(it(inflater).root) }
    }

    @Test
    fun drawerCarriesItsMenuAndScreensTheirContainer() {
        val main = LayoutMainBinding.inflate(inflater)
        val menu = main.navView.menu
        listOf(
            R.id.nav_configuration, R.id.nav_network_status, R.id.nav_settings, R.id.nav_whitelist,
            R.id.nav_trust_center, R.id.nav_fobos_update, R.id.nav_fobos_killswitch, R.id.nav_fobos_location,
        ).forEach { assertNotNull(menu.findItem(it)) }
        assertEquals(1, main.navView.headerCount)
        assertNotNull(LayoutFobosDrawerHeaderBinding.bind(main.navView.getHeaderView(0)).fobosDrawerVersion)

        val settings = inflater.inflate(R.layout.layout_config_settings, null)
        settings.findViewById<MaterialToolbar>(R.id.toolbar)!!
        settings.findViewById<FragmentContainerView>(R.id.settings)!!
    }
}
