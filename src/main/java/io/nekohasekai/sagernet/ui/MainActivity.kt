/*
 * Main screen of the app: hosts the navigation drawer, the fragment holder, the start/stop FAB and
 * the bottom stats bar, and stays bound to the background service through SagerConnection. Service
 * callbacks (state, traffic, stats, route alerts) come back into this activity, which updates the
 * FAB, the stats bar and the current fragment and shows dialogs. VIEW intents for subscriptions,
 * share links and tokens are parsed on the default dispatcher, then confirmed in dialogs on the
 * main dispatcher. Drawer items either swap fragments through displayFragmentWithId or run
 * actions: the update check, download and install, the kill-switch settings and the location
 * picker. The service connection is opened in onCreate and closed in onDestroy, and
 * GroupManager.userInterface is set only between onStart and onStop.
 */
package io.nekohasekai.sagernet.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.IdRes
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceDataStore
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.AppStats
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.TrafficStats
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.bg.core.FobosRemoteConfig
import io.nekohasekai.sagernet.bg.core.FobosServers
import io.nekohasekai.sagernet.bg.core.FobosUpdate
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.databinding.LayoutMainBinding
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.fmt.PluginEntry
import io.nekohasekai.sagernet.group.GroupInterfaceAdapter
import io.nekohasekai.sagernet.ktx.alert
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.parseShareLinks
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.zlibDecompress
import io.nekohasekai.sagernet.utils.PackageCache
import io.noties.markwon.Markwon
import java.io.File
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import welletor.Welletor

/**
 * Acts as the service callback, the preference listener and the drawer listener at once, so a
 * single instance receives all three kinds of events.
 */
class MainActivity : ThemedActivity(),
    SagerConnection.Callback,
    OnPreferenceDataStoreChangeListener,
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * Inflated at the start of onCreate; every view access below depends on that having run first.
     */
    lateinit var binding: LayoutMainBinding

    /** Центр FAB/орбиты только на основном экране — не в настройках и т.п. */
    private var centerPanelAllowedForCurrentScreen = false

    /**
     * Same view as binding.navView, kept separately for menu checks, focus and insets.
     */
    lateinit var navigation: NavigationView
    /**
     * Created only on first access, which happens in onStart when it is handed to GroupManager.
     */
    val userInterface by lazy { GroupInterfaceAdapter(this) }
    /**
     * Starts disabled; displayFragment turns it on for every screen except the configuration one,
     * so Back there returns to configuration.
     */
    override val onBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            displayFragmentWithId(R.id.nav_configuration)
        }
    }

    /**
     * Last state passed to changeState; the FAB button reads it as the previous state for its
     * animation, and the stop/connect choice and restart prompts read it too.
     */
    var state = BaseService.State.Idle
    /**
     * Connection object reused for the whole lifetime of the activity; onBinderDied disconnects
     * and reconnects this same instance.
     */
    val connection = SagerConnection(true)

    /**
     * Builds the UI, restores or picks the first screen, binds to the service and does one-time
     * first-launch work. Order matters: setContentView comes after all binding setup, and the
     * initial Idle state is applied before the service connection can report the real state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutMainBinding.inflate(layoutInflater)
        // fabStyle 0 puts the FAB at the end with no cradle; 1 centres it in a cradle 5 dp wide
        // with 6 dp corners. Any other value leaves the layout defaults untouched.
        when (DataStore.fabStyle) {
            0 -> {
                binding.stats.setFabAlignmentMode(BottomAppBar.FAB_ALIGNMENT_MODE_END)
                binding.stats.fabCradleMargin = 0f
                binding.stats.fabCradleRoundedCornerRadius = 0f
                binding.stats.cradleVerticalOffset = dp2px(8)
            }

            1 -> {
                binding.stats.setFabAlignmentMode(BottomAppBar.FAB_ALIGNMENT_MODE_CENTER)
                binding.stats.fabCradleMargin = dp2px(5)
                binding.stats.fabCradleRoundedCornerRadius = dp2px(6)
                binding.stats.cradleVerticalOffset = 0f
            }
        }

        // Header view 0 is the drawer header that contains the version TextView; the safe calls
        // skip the assignment if it is absent.
        navigation = binding.navView
        navigation.setNavigationItemSelectedListener(this)

        // Версия под логотипом в шторке.
        navigation.getHeaderView(0)?.findViewById<TextView>(R.id.fobos_drawer_version)
            ?.text = "v0.3.218"

        // Скрываем центральную панель, когда открыт или закрывается боковой drawer (в т.ч. свайп от края).
        binding.drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            // Runs on every slide frame, so the FAB hides as soon as the drawer starts to appear,
            // not only once it is fully open.
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                updateCenterPanelVisibility()
            }

            override fun onDrawerOpened(drawerView: View) {
                updateCenterPanelVisibility()
            }

            override fun onDrawerClosed(drawerView: View) {
                updateCenterPanelVisibility()
            }
        })

        // Отступы под статус-бар/вырез для шторки с учётом направления RTL/LTR.
        if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            // In RTL the drawer sits at the right edge, so only top, right and bottom insets are
            // applied; the insets are returned unconsumed so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(navigation) { v, insets ->
                val i = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                )
                v.updatePadding(top = i.top, right = i.right, bottom = i.bottom)
                insets
            }
        } else {
            // LTR counterpart: the left inset is applied instead of the right one.
            ViewCompat.setOnApplyWindowInsetsListener(navigation) { v, insets ->
                val i = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                )
                v.updatePadding(top = i.top, left = i.left, bottom = i.bottom)
                insets
            }
        }

        // On a fresh start the configuration screen is shown; after recreation the fragment
        // manager has restored the old fragment, so only the visibility flag is recomputed from
        // it.
        if (savedInstanceState == null) {
            displayFragmentWithId(R.id.nav_configuration)
        } else {
            centerPanelAllowedForCurrentScreen =
                supportFragmentManager.findFragmentById(R.id.fragment_holder) is ConfigurationFragment
        }

        // The FAB toggles the service: a state that canStop stops it, and any other state launches
        // the VPN permission flow through connect.
        binding.fab.setOnClickListener {
            if (state.canStop) {
                SagerNet.stopService()
            } else {
                connect.launch(null)
            }
        }

        // Статистику делаем некликабельной.
        binding.stats.setOnClickListener(null)

        // Content is set only after the FAB and stats bar are configured.
        setContentView(binding.root)

        // Both calls use Idle as a neutral starting point until onServiceConnected reports the
        // actual state.
        updateCenterVisuals(BaseService.State.Idle)
        changeState(BaseService.State.Idle)
        // Binds with this activity as the callback; it must be undone in onDestroy together with
        // the listener registration below.
        connection.connect(this, this)
        DataStore.configurationStore.registerChangeListener(this)

        // A launch intent with ACTION_VIEW goes through the same path as later intents delivered
        // by onNewIntent.
        if (intent?.action == Intent.ACTION_VIEW) onNewIntent(intent)

        // Stores a true acceptance flag under one of two keys, chosen by
        // Welletor.buildWithClash(), on every creation.
        DataStore.configurationStore.putBoolean(
            if (Welletor.buildWithClash()) {
                "gplv3OnlyAccepted"
            } else {
                "gplv3OrLaterAccepted"
            },
            true,
        )

        // The flag is written before the request, so the prompt appears at most once even if the
        // user declines it.
        if (DataStore.configurationStore.getBoolean("permissionRequested") != true) {
            DataStore.configurationStore.putBoolean("permissionRequested", true)
            // Called synchronously on the main thread before the permission prompt.
            PackageCache.awaitLoadSync()
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on.
            // Request code 0 has no result handling in this activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        0,
                    )
                }
            }
        }
    }


    /**
     * Intents without data are ignored; others are handed to handleIntentUri on the default
     * dispatcher, so parsing stays off the main thread.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The return ends onNewIntent, not only a branch.
        val uri = intent.data ?: return
        runOnDefaultDispatcher {
            handleIntentUri(uri)
        }
    }

    /**
     * Builds a ProxyGroup from the URI in one of two ways, then asks the user to confirm. A valid
     * https "url" query gives a subscription group. Otherwise the URI must use the foboslink
     * scheme and carry an encoded group in its query. Rejected or empty input returns without any
     * message; a decoding failure shows an alert.
     */
    @OptIn(ExperimentalEncodingApi::class)
    suspend fun importSubscription(uri: Uri) {
        val sanitizedUrl = sanitizeImportedSubscriptionUrl(uri.getQueryParameter("url"))
        // A "url" value that fails sanitizing does not stop the import; control falls through to
        // the foboslink branch below.
        val group = if (sanitizedUrl != null) {
            ProxyGroup().apply {
                type = 1
                subscription = SubscriptionBean().apply {
                    link = sanitizedUrl
                    // The type query is compared case-insensitively, so "SIP008" also selects
                    // subscription type 2.
                    if (uri.getQueryParameter("type")
                            ?.lowercase() == "sip008"
                    ) type = 2
                }
                name = uri.getQueryParameter("name")
            }
        } else {
            // The scheme is lowercased before the check, so "FOBOSLINK:" is accepted too.
            if (uri.scheme?.lowercase() != "foboslink") return
            if (uri.encodedQuery.isNullOrBlank()) return
            try {
                // The query is decoded as URL-safe Base64 with PaddingOption.ABSENT, then
                // zlib-decompressed and deserialized into a group created with export=true. The
                // result has export reset to false. Any failure in these steps is caught and shown
                // as an alert.
                KryoConverters.deserialize(
                    ProxyGroup().apply { export = true },
                    Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)
                        .decode(uri.encodedQuery).zlibDecompress(),
                ).apply { export = false }
            } catch (e: Exception) {
                onMainDispatcher {
                    alert(this@MainActivity, e.readableMessage).show()
                }
                return
            }
        }

        // The dialog label falls back to the subscription link when the group has no name; with
        // neither, the import stops without a message.
        val name = group.name.takeIf { !it.isNullOrEmpty() }
            ?: group.subscription?.link
        if (name.isNullOrEmpty()) return

        // The stored name is only replaced when it is empty; the link shown in the dialog is not
        // saved as the name.
        if (group.name.isNullOrEmpty()) group.name =
            getString(R.string.subscription)

        // Switches to the configuration screen first, so the imported group is visible once the
        // user confirms.
        onMainDispatcher {
            displayFragmentWithId(R.id.nav_configuration)

            MaterialAlertDialogBuilder(this@MainActivity).setTitle(R.string.subscription_import)
                .setMessage(getString(R.string.subscription_import_message, name)).setPositiveButton(
                    android.R.string.ok
                ) { _, _ ->
                    runOnDefaultDispatcher {
                        finishImportSubscription(group)
                    }
                }.setNegativeButton(android.R.string.cancel, null).show()
        }
    }

    /**
     * Returns the trimmed value only if it is at most 4096 characters long, has no CR or LF,
     * parses as a URI, uses the https scheme (any letter case) and has a non-blank host. Every
     * other input, including null, returns null.
     */
    private fun sanitizeImportedSubscriptionUrl(rawValue: String?): String? {
        // A value of 4097 characters after trimming, or one with an embedded newline, yields null
        // before any parsing happens.
        val value = rawValue?.trim()?.takeIf { candidate ->
            candidate.length <= 4096 &&
                !candidate.contains('\n') &&
                !candidate.contains('\r')
        } ?: return null

        // Parse errors are turned into null instead of propagating.
        val uri = runCatching { value.toUri() }.getOrNull() ?: return null
        // An http link, or one without a scheme, is rejected here.
        if (uri.scheme?.lowercase() != "https") return null
        if (uri.host.isNullOrBlank()) return null
        // The original trimmed text is returned, not a re-encoded URI.
        return value
    }

    /**
     * Called from the dialog's OK button on the default dispatcher.
     */
    suspend fun finishImportSubscription(subscription: ProxyGroup) {
        GroupManager.createGroup(subscription)
    }

    /**
     * A link that FobosRemoteConfig.looksLikeToken accepts is offered as a token, replacing the
     * current account after a confirmation. Any other link is parsed as a share link and only its
     * first profile is offered for import.
     */
    suspend fun importProfile(uri: Uri) {
        val rawLink = uri.toString()

        // Если ссылка похожа на токен подписки FOBOS — не парсим её как прокси-профиль,
        // а спрашиваем, применить ли токен.
        if (FobosRemoteConfig.looksLikeToken(rawLink)) {
            onMainDispatcher {
                MaterialAlertDialogBuilder(this@MainActivity)
                    .setTitle(R.string.subscription_import)
                    .setMessage("Применить токен подписки из ссылки? Текущий аккаунт и кэш будут заменены.")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        runOnDefaultDispatcher {
                            importTokenProfile(rawLink)
                        }
                    }
                    .show()
            }
            return
        }

        // error() throws IllegalStateException when the link yields no profiles, so an empty
        // result and a parse failure both reach the same alert.
        val profile = try {
            val rawProfiles = parseShareLinks(uri.toString())
            rawProfiles.getOrNull(0) ?: error(getString(R.string.no_proxies_found))
        } catch (e: Exception) {
            onMainDispatcher {
                alert(this@MainActivity, e.readableMessage).show()
            }
            return
        }

        // Nothing is stored until the user presses OK; the profile is then saved on the default
        // dispatcher.
        onMainDispatcher {
            MaterialAlertDialogBuilder(this@MainActivity).setTitle(R.string.profile_import)
                .setMessage(getString(R.string.profile_import_message, profile.displayName()))
                .setPositiveButton(
                    android.R.string.ok
                ) { _, _ ->
                    runOnDefaultDispatcher {
                        finishImportProfile(profile)
                    }
                }.setNegativeButton(android.R.string.cancel, null).show()
        }
    }

    /**
     * Saves the profile into the group chosen by DataStore.selectedGroupForImport(), then shows
     * the configuration screen with an "added" snackbar.
     */
    suspend fun finishImportProfile(bean: AbstractBean) {
        val targetGroupId = DataStore.selectedGroupForImport()
        ProfileManager.createProfile(targetGroupId, bean)

        onMainDispatcher {
            displayFragmentWithId(R.id.nav_configuration)
            // Quantity 1 selects the singular plural form, and the same 1 is passed as the format
            // argument.
            snackbar(resources.getQuantityString(R.plurals.added, 1, 1)).show()
        }
    }

    /**
     * Strips a leading "shadowsocks-" so a name such as "shadowsocks-foo" is looked up as "foo".
     * Unknown plugins only get a snackbar; known ones get a dialog naming both the profile and the
     * plugin.
     */
    override fun missingPlugin(profileName: String, pluginName: String) {
        val displayPluginName = if (pluginName.startsWith("shadowsocks-")) {
            pluginName.substringAfter("shadowsocks-")
        } else {
            pluginName
        }
        // A null entry means PluginEntry has no match for the stripped name.
        val pluginEntry = PluginEntry.find(displayPluginName)
        if (pluginEntry == null) {
            snackbar(getString(R.string.plugin_unknown, displayPluginName)).show()
        } else {
            MaterialAlertDialogBuilder(this).setTitle(R.string.missing_plugin).setMessage(
                getString(
                    R.string.profile_requiring_plugin,
                    profileName,
                    getString(pluginEntry.nameId),
                ),
            ).show()
        }
    }

    /**
     * Returning true marks the event as handled. For ordinary items the value comes from
     * displayFragmentWithId, which is false for ids it does not map.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Пункты шторки с заданным действием (обновление / kill-switch / локация)
        // обрабатываем напрямую, без перехода на фрагмент — действие делается и шторка закрывается.
        if (item.itemId == R.id.nav_fobos_update) {
            binding.drawerLayout.closeDrawers()
            runUpdateCheck(manual = true)
            return true
        }
        if (item.itemId == R.id.nav_fobos_killswitch) {
            binding.drawerLayout.closeDrawers()
            showKillSwitch()
            return true
        }
        if (item.itemId == R.id.nav_fobos_location) {
            binding.drawerLayout.closeDrawers()
            showLocationPicker()
            return true
        }

        // Picking the item that is already checked only closes the drawer and does not recreate
        // its fragment.
        if (item.isChecked) {
            binding.drawerLayout.closeDrawers()
            return true
        }

        return displayFragmentWithId(item.itemId)
    }

    /** Быстрый выбор локации из шторки. */
    private fun showLocationPicker() {
        // Everything runs on the default dispatcher, because the refresh and the latency probes
        // are network work; the dialog then opens on the main dispatcher.
        runOnDefaultDispatcher {
            // Измеряем задержку до каждой локации и выбираем лучшую.
            val servers = FobosServers.refresh()
            // Probes run one server after another, so the total wait grows with the number of
            // servers.
            val latencies = servers.associate { it.id to FobosServers.measureLatencyMs(it) }
            // Negative or missing latencies count as unreachable and are skipped. Among latencies
            // 120, -1 and 80, the server with 80 wins. If none is reachable, best is null.
            val best = servers
                .filter { (latencies[it.id] ?: -1) >= 0 }
                .minByOrNull { latencies[it.id] ?: Int.MAX_VALUE }
                ?.id
            // All servers are passed on, unreachable ones included, together with their latency
            // map.
            onMainDispatcher { showLocationPickerDialog(servers, latencies, best) }
        }
    }

    /**
     * Kill-switch / Always-on VPN: открываем системные настройки VPN,
     * где пользователь включает блокировку и «всегда-вкл.».
     */
    fun showKillSwitch() {
        // The status line only reflects the stored fobosLockdownOn flag; the dialog changes
        // nothing itself.
        val enabled = DataStore.fobosLockdownOn
        val status =
            if (enabled) getString(R.string.fobos_killswitch_on) else getString(R.string.fobos_killswitch_off)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.fobos_killswitch_menu)
            .setMessage("$status\n\n${getString(R.string.fobos_killswitch_body)}")
            .setPositiveButton(R.string.fobos_killswitch_open) { _, _ ->
                try {
                    // The VPN settings screen is started by its action string. If that fails,
                    // general settings are opened, and a failure there is silently ignored.
                    startActivity(Intent("android.settings.VPN_SETTINGS"))
                } catch (_: Throwable) {
                    try {
                        startActivity(Intent(Settings.ACTION_SETTINGS))
                    } catch (_: Throwable) { /* no-op */ }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The toast appears only for manual checks; the check itself runs on the default dispatcher in
     * runUpdateCheckFlow.
     */
    fun runUpdateCheck(manual: Boolean) {
        if (manual) Toast.makeText(this, R.string.fobos_update_checking, Toast.LENGTH_SHORT).show()
        runOnDefaultDispatcher { runUpdateCheckFlow(manual) }
    }

    /**
     * Release notes are appended after a blank line only when they are not blank. Download starts
     * only from the positive button.
     */
    fun confirmUpdate(upd: FobosUpdate.Update) {
        val msg = getString(R.string.fobos_update_confirm, upd.versionName) +
            if (upd.notes.isNotBlank()) "\n\n${upd.notes}" else ""
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.fobos_update_title)
            .setMessage(msg)
            .setPositiveButton(R.string.fobos_update_download) { _, _ -> startUpdateDownload(upd) }
            .setNegativeButton(R.string.fobos_update_later, null)
            .show()
    }

    /**
     * Downloads the update with a live progress dialog, then installs it or shows a failure
     * dialog. Without the install-unknown-apps permission on Android 8+, it only sends the user to
     * that setting and returns; the user must start the update again.
     */
    fun startUpdateDownload(upd: FobosUpdate.Update) {
        // Android 8+: для самоустановки нужно разрешение «Установка неизвестных приложений» для нашего приложения.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Разрешение на установку")
                .setMessage("Чтобы FOBOS сам обновлялся — разреши «Установка неизвестных приложений» для FOBOS, потом снова нажми «Обновить».")
                .setPositiveButton("Разрешить") {
                        _,
                        _,
                    ->
                    try {
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                "package:$packageName".toUri(),
                            ),
                        )
                    } catch (_: Throwable) { /* no-op */
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            // No download is started in this case.
            return
        }
        // Загрузочный диалог с живым процентом и скоростью.
        val density = resources.displayMetrics.density
        // Large percentage label, starting at "0%" until the first progress report.
        val progressText = TextView(this).apply {
            text = "0%"
            textSize = 44f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(toPx(density, 24), toPx(density, 24), toPx(density, 24), toPx(density, 4))
        }
        // The bar stays indeterminate until a report with a known total arrives.
        val progressBar = LinearProgressIndicator(this).apply {
            max = 100
            isIndeterminate = true
            trackThickness = toPx(density, 8)
            trackCornerRadius = toPx(density, 4)
        }
        val speedText = TextView(this).apply {
            text = upd.versionName
            gravity = Gravity.CENTER
            alpha = 0.7f
            setPadding(toPx(density, 24), toPx(density, 10), toPx(density, 24), toPx(density, 24))
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(progressText)
            addView(
                progressBar,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    setMargins(toPx(density, 24), 0, toPx(density, 24), 0)
                },
            )
            addView(speedText)
        }
        // The dialog cannot be cancelled by the user; it closes only when the download finishes.
        val loadingDialog = MaterialAlertDialogBuilder(this)
            .setTitle("${getString(R.string.fobos_update_title)} ${upd.versionName}")
            .setView(body)
            .setCancelable(false)
            .create()
        loadingDialog.show()

        // Start time for the speed calculation, taken on the monotonic clock.
        val startedAt = SystemClock.elapsedRealtime()
        runOnDefaultDispatcher {
            // Progress callbacks may arrive off the main thread, so each one posts its view
            // updates through runOnUiThread. A null result from downloadApk counts as failure.
            val apk =
                FobosUpdate.downloadApk(this@MainActivity, upd.url, upd.sha256) { done, total ->
                    runOnUiThread {
                        // Updates arriving after the dialog has closed are dropped.
                        if (!loadingDialog.isShowing) return@runOnUiThread
                        // Forcing at least 1 ms avoids dividing by zero. After 2000 ms with
                        // 4,194,304 bytes done, bps is 2,097,152 and shows as "2.0 МБ/с".
                        val elapsed = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(1)
                        val bps = done * 1000.0 / elapsed
                        // A total of 0 or less means the size is unknown: only the downloaded size
                        // and the speed are shown, and the bar stays indeterminate.
                        if (total > 0) {
                            // Integer arithmetic in Long: 3,000,000 of 12,000,000 bytes gives 25.
                            val percent = (done * 100 / total).toInt()
                            if (progressBar.isIndeterminate) progressBar.isIndeterminate = false
                            progressBar.setProgressCompat(percent, true)
                            progressText.text = "$percent%"
                            speedText.text =
                                "${formatMb(done)} / ${formatMb(total)}   ·   ${formatSpeed(bps)}"
                        } else {
                            progressText.text = formatMb(done)
                            speedText.text = formatSpeed(bps)
                        }
                    }
                }
            // Closes the dialog, then installs the file or shows the failure dialog, on the main
            // dispatcher.
            onMainDispatcher {
                if (loadingDialog.isShowing) loadingDialog.dismiss()
                if (apk != null) installApk(apk)
                else MaterialAlertDialogBuilder(this@MainActivity)
                    .setTitle(R.string.fobos_update_failed)
                    .setMessage(R.string.fobos_update_failed_body)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }

    /**
     * Opens the system installer for the downloaded APK. The install permission is checked again;
     * if it is missing, a toast appears and the settings screen opens instead. Any exception along
     * the way becomes a failure toast.
     */
    fun installApk(file: File) {
        try {
            // Same permission check as in startUpdateDownload, done again right before installing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                Toast.makeText(this, "Разреши «Установка неизвестных приложений» для FOBOS, затем снова нажми «Обновить»", Toast.LENGTH_LONG).show()
                // Сразу отправляем пользователя в нужный пункт системных настроек.
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            "package:$packageName".toUri(),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                } catch (_: Throwable) { /* no-op */
                }
                return
            }
            // FileProvider can only share the file if this authority matches a provider declared
            // for the app and the file lies in one of its configured paths; otherwise
            // getUriForFile throws and the failure toast appears.
            val uri = FileProvider.getUriForFile(this, "com.fobos.link.cache", file)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        } catch (e: Throwable) {
            Toast.makeText(this, R.string.fobos_update_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Rounds toward zero: 24 dp at density 2.75 gives 66 px.
     */
    private fun toPx(density: Float, dp: Int): Int = (dp * density).toInt()
    /**
     * Zero or negative sizes show a dash; 5,242,880 bytes shows as "5.0 МБ".
     */
    private fun formatMb(bytes: Long): String =
        if (bytes <= 0) "—" else String.format("%.1f МБ", bytes / 1_048_576.0)

    /**
     * Empty for no speed; from 1 MiB/s upward, megabytes with one decimal, otherwise whole
     * kilobytes, so 512,000 shows as "500 КБ/с".
     */
    private fun formatSpeed(bps: Double): String = when {
        bps <= 0 -> ""
        bps >= 1_048_576 -> String.format("%.1f МБ/с", bps / 1_048_576.0)
        else -> String.format("%.0f КБ/с", bps / 1024.0)
    }

    /**
     * Updates the FAB flag, the Back callback and the FAB visibility before swapping the fragment,
     * so the FAB hides as soon as a non-configuration screen is chosen.
     */
    fun displayFragment(fragment: ToolbarFragment) {
        centerPanelAllowedForCurrentScreen = fragment is ConfigurationFragment
        // Back returns to the configuration screen from the others and leaves from it.
        onBackPressedCallback.isEnabled = fragment !is ConfigurationFragment

        updateCenterPanelVisibility()

        // commitAllowingStateLoss lets the swap run even after the state has been saved, for
        // example from dialog callbacks; such a change may be lost if the activity is recreated.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment)
            .commitAllowingStateLoss()
        binding.drawerLayout.closeDrawers()
    }

    /**
     * Maps a drawer id to a new fragment instance and marks the menu item checked. Unknown ids
     * return false and change nothing.
     */
    fun displayFragmentWithId(@IdRes id: Int): Boolean {
        when (id) {
            R.id.nav_configuration -> displayFragment(ConfigurationFragment())
            R.id.nav_network_status -> displayFragment(NetworkStatusFragment())
            R.id.nav_settings -> displayFragment(SettingsFragment())
            R.id.nav_whitelist -> displayFragment(WhitelistFragment())
            R.id.nav_trust_center -> displayFragment(TrustCenterFragment())
            else -> return false
        }
        // The item is checked here rather than by NavigationView, so calls from code and from Back
        // also update the drawer selection.
        navigation.menu.findItem(id)?.isChecked = true

        if (id == R.id.nav_configuration) {
            // Entering the configuration screen resets the bandwidth timeout to 0.
            connection.setBandwidthTimeout(0)
        }

        return true
    }

    /**
     * When the service is running, offers a snackbar action that reloads it, so the new rule takes
     * effect.
     */
    fun ruleCreated() {
        if (SagerNet.started) {
            snackbar(getString(R.string.restart)).setAction(
                R.string.apply
            ) {
                SagerNet.reloadService()
            }.show()
        }
    }

    /**
     * Anchoring to the FAB makes the snackbar appear above the button instead of covering it.
     */
    override fun snackbarInternal(text: CharSequence): Snackbar {
        return Snackbar.make(binding.coordinator, text, Snackbar.LENGTH_LONG).apply {
            anchorView = binding.fab
        }
    }

    /**
     * Registered in a property initializer, so the launcher exists before the activity is started,
     * as the result API requires.
     */
    @Suppress("EXPERIMENTAL_API_USAGE")
    private val connect = registerForActivityResult(
        VpnRequestActivity.StartService(),
    ) {
        // A true result means the VPN permission was refused, so the denial snackbar is shown.
        if (it) snackbar(R.string.vpn_permission_denied).show()
    }

    /**
     * Converts the remote state code into a State by ordinal and mirrors canStop into
     * SagerNet.started. A RemoteException falls back to Idle.
     */
    override fun onServiceConnected(service: ISagerNetService) {
        val state = try {
            BaseService.State.values()[service.state].also {
                SagerNet.started = it.canStop
            }
        } catch (_: RemoteException) {
            // Idle is used when the remote call fails, so the FAB offers to connect.
            BaseService.State.Idle
        }
        changeState(state)
    }

    override fun onServiceDisconnected() = changeState(BaseService.State.Idle)

    /**
     * Rebinds with the same connection object; serviceMode changes call this too, so the new mode
     * is picked up.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    /**
     * Profile id 0 is skipped; other updates are processed on the default dispatcher.
     */
    override fun trafficUpdated(profileId: Long, stats: TrafficStats, isCurrent: Boolean) {
        if (profileId == 0L) return
        runOnDefaultDispatcher {
            trafficUpdateTask(profileId, stats)
        }
    }

    /**
     * Only forwards the id to profilePersistedTask on the default dispatcher.
     */
    override fun profilePersisted(profileId: Long) {
        runOnDefaultDispatcher {
            profilePersistedTask(profileId)
        }
    }

    /**
     * Only forwards the group id to observatoryResultsTask on the default dispatcher.
     */
    override fun observatoryResultsUpdated(groupId: Long) {
        runOnDefaultDispatcher {
            observatoryResultsTask(groupId)
        }
    }

    /**
     * Shows a notice about a route that cannot be used, chosen by type. Types 0 and 5 are toasts,
     * types 1 to 4 are dialogs with a settings button, and any other type shows nothing. Texts are
     * rendered as Markdown.
     */
    override fun routeAlert(type: Int, routeName: String) {
        val ctx: Context = this
        // A new Markwon instance is built on each call.
        val markwon = Markwon.create(ctx)

        when (type) {
            0 -> Toast.makeText(
                ctx, markwon.toMarkdown(getString(R.string.route_need_vpn, routeName)),
                Toast.LENGTH_LONG
            ).show()

            // Type 1: background location permission; settings opens this app's detail page.
            1 -> {
                MaterialAlertDialogBuilder(ctx).setTitle(R.string.missing_permission)
                    .setMessage(
                        markwon.toMarkdown(
                            getString(
                                R.string.route_need_background_location, routeName
                            )
                        )
                    )
                    .setNeutralButton(R.string.open_settings) { _, _ ->
                        try {
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.data = Uri.fromParts("package", packageName, null)
                            startActivity(intent)
                        } catch (e: Exception) {
                            snackbar(e.readableMessage).show()
                        }
                    }
                    .setPositiveButton(android.R.string.ok, null).show()
            }

            // Type 2: location services are off; settings opens the system location screen.
            2 -> {
                MaterialAlertDialogBuilder(ctx).setTitle(R.string.location_disabled)
                    .setMessage(
                        markwon.toMarkdown(
                            getString(
                                R.string.route_need_location_enabled, routeName
                            )
                        )
                    )
                    .setNeutralButton(R.string.open_settings) { _, _ ->
                        try {
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        } catch (e: Exception) {
                            snackbar(e.readableMessage).show()
                        }
                    }
                    .setPositiveButton(android.R.string.ok, null).show()
            }

            // Type 3: coarse location permission, handled the same way as type 1.
            3 -> {
                MaterialAlertDialogBuilder(ctx).setTitle(R.string.missing_permission)
                    .setMessage(
                        markwon.toMarkdown(
                            getString(
                                R.string.route_need_coarse_location, routeName
                            )
                        )
                    )
                    .setNeutralButton(R.string.open_settings) { _, _ ->
                        try {
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.data = Uri.fromParts("package", packageName, null)
                            startActivity(intent)
                        } catch (e: Exception) {
                            snackbar(e.readableMessage).show()
                        }
                    }
                    .setPositiveButton(android.R.string.ok, null).show()
            }

            // Type 4: fine location permission, handled the same way as type 1.
            4 -> {
                MaterialAlertDialogBuilder(ctx).setTitle(R.string.missing_permission)
                    .setMessage(
                        markwon.toMarkdown(
                            getString(
                                R.string.route_need_fine_location, routeName
                            )
                        )
                    )
                    .setNeutralButton(R.string.open_settings) { _, _ ->
                        try {
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.data = Uri.fromParts("package", packageName, null)
                            startActivity(intent)
                        } catch (e: Exception) {
                            snackbar(e.readableMessage).show()
                        }
                    }
                    .setPositiveButton(android.R.string.ok, null).show()
            }

            // Type 5: a fixed English message that is not taken from the resources.
            5 -> {
                Toast.makeText(
                    ctx, markwon.toMarkdown("Ignored $routeName because all packages are uninstalled."),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Applies a new service state to the FAB, the center visuals and the stats bar, and shows msg
     * as a snackbar if given. Every call ends up emitting an empty stats list, from either the
     * first check or the Connected branch.
     */
    private fun changeState(
        state: BaseService.State, msg: String? = null, animate: Boolean = false
    ) {
        if (state != BaseService.State.Connected) {
            statsUpdated(emptyList())
        }


        // The FAB gets the old this.state as its previous state, so the field must be updated only
        // after this call.
        binding.fab.changeState(state, this.state, animate)
        updateCenterVisuals(state)

        binding.stats.changeState(state)
        if (msg != null) snackbar(msg).show()
        // The field changes here, after every view has been given the old and new state.
        this.state = state

        // Only Connected and Stopped count as settled states and trigger onStateSettled on the
        // default dispatcher; transitional states do not.
        when (state) {
            BaseService.State.Connected,
            BaseService.State.Stopped,
            -> {
                statsUpdated(emptyList())
                runOnDefaultDispatcher {
                    onStateSettled()
                }
            }

            else -> {}
        }
    }

    /**
     * The state is not used; the satellite view only has its alpha forced to 0.
     */
    private fun updateCenterVisuals(state: BaseService.State) {
        // «Спутник» под кнопкой остаётся в разметке, но всегда невидим.
        binding.fobosMoonSatelliteFx.alpha = 0f
    }

    /**
     * Shows the FAB and satellite only on the configuration screen while the start drawer is not
     * visible at all. The result is recomputed on drawer events and on every screen change.
     */
    private fun updateCenterPanelVisibility() {
        // isDrawerVisible is true even for a partly open drawer, so any slide hides the panel.
        val show = centerPanelAllowedForCurrentScreen &&
            !binding.drawerLayout.isDrawerVisible(GravityCompat.START)
        val vis = if (show) View.VISIBLE else View.GONE
        binding.fab.visibility = vis
        binding.fobosMoonSatelliteFx.visibility = vis
        // Hiding also stops the orbit animation; showing only resets the alpha again.
        if (!show) {
            binding.fobosMoonSatelliteFx.stopOrbit()
        } else {
            updateCenterVisuals(state)
        }
    }

    /**
     * Service-driven changes are animated, unlike the initial Idle set in onCreate.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        changeState(state, msg, true)
    }

    /**
     * Stats reach only a current fragment that is a TrafficFragment; other screens drop them.
     */
    override fun statsUpdated(stats: List<AppStats>) {
        (supportFragmentManager.findFragmentById(R.id.fragment_holder) as? TrafficFragment)
            ?.emitStats(stats)
    }

    /**
     * Resets the service's bandwidth timeout to 0; used in onStart and for traffic-statistics
     * preference changes.
     */
    private fun applyBandwidthPolling() {
        connection.setBandwidthTimeout(0L)
    }

    /**
     * Reacts to preference changes: a service mode change rebinds, statistics settings reset
     * polling, and split-tunnel or bypass keys offer a reload while the service is running. Other
     * keys are ignored.
     */
    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> onBinderDied()
            "profileTrafficStatistics",
            "speedInterval",
            -> applyBandwidthPolling()
            // Изменение раздельного туннеля/bypass на лету → предложить перезапуск.
            "bypassMode",
            "individual",
            "proxyApps",
            "fobosDirectRuServices",
            "fobosDirectBanks",
            "fobosDirectMarketplaces",
            "fobosDirectMedia",
            "fobosRussianAppBypass",
            -> {
                // The restart offer appears only when the current state can be stopped, that is,
                // while the service is active.
                if (state.canStop) {
                    snackbar(getString(R.string.restart)).setAction(R.string.apply) {
                        SagerNet.reloadService()
                    }.show()
                }
            }

        }
    }

    /**
     * GroupManager gets this activity's adapter only while it is visible; onStop clears it again.
     */
    override fun onStart() {
        super.onStart()
        applyBandwidthPolling()
        GroupManager.userInterface = userInterface
    }

    /**
     * Both values are cleared before super.onStop.
     */
    override fun onStop() {
        connection.setBandwidthTimeout(0L)
        GroupManager.userInterface = null
        super.onStop()
    }

    /**
     * Undoes the listener registration and the service binding from onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        DataStore.configurationStore.unregisterChangeListener(this)
        connection.disconnect(this)
    }

    /**
     * Adds D-pad handling for the drawer: left opens it and moves focus into it, right closes it.
     * Other keys go to the activity first, then to the current ToolbarFragment unless the drawer
     * is open.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // The drawer opens only if super does not handle the key; execution then continues to
            // the general path below.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (super.onKeyDown(keyCode, event)) return true
                binding.drawerLayout.open()
                navigation.requestFocus()
            }

            // Closes an open drawer and consumes the key; with the drawer closed, right falls
            // through.
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (binding.drawerLayout.isOpen) {
                binding.drawerLayout.close()
                return true
            }
        }
        // The activity's default handling comes before the fragment.
        if (super.onKeyDown(keyCode, event)) return true

        // While the drawer is open, keys are not forwarded to the fragment behind it.
        if (binding.drawerLayout.isOpen) return false
        return (supportFragmentManager.findFragmentById(R.id.fragment_holder) as? ToolbarFragment)?.onKeyDown(
            keyCode, event
        ) ?: false
    }
}
