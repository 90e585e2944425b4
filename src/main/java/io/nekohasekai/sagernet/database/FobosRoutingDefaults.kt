/*
 * Builds the routing rule lists the rest of the program reads. These cover direct domains and IPs,
 * bypassed app packages, and proxy, UDP, QUIC-block and TCP-only lists. Fixed per-category
 * catalogs, switched on by DataStore flags, are merged with rules from FobosRouteBrain,
 * FobosAdaptiveEngine and FobosAdaptiveRouteStore. Each property is recomputed on every read, so a
 * changed setting or override shows up on the next read with no cache to clear. Two volatile
 * override arrays, when non-empty, replace the category-derived direct domains and app packages.
 * Text helpers split user-entered rule text and expand the deprecated "geosite:ru" entry into the
 * current direct-domain list.
 */
package io.nekohasekai.sagernet.database

object FobosRoutingDefaults {
    /**
     * Matched ignoring case by both hasDeprecatedGeositeRu and sanitizeDomains.
     */
    private const val DEPRECATED_GEOSITE_RU = "geosite:ru"

    /**
     * Per-category snapshot from smartDirectCategoryStates; domainRules and appPackages are
     * catalog sizes, counted whether or not the category is enabled.
     */
    data class SmartDirectCategoryState(
        val id: String,
        val enabled: Boolean,
        val domainRules: Int,
        val appPackages: Int,
    )

    @Volatile
    var serverRuDirectOverride: Array<String>? = null

    /**
     * Replaces the category app packages in builtInDirectAppPackages, but is consulted only while
     * fobosRussianAppBypass is on.
     */
    @Volatile
    var serverRuAppsOverride: Array<String>? = null

    /**
     * Domain catalogs for the optional smart direct categories, each toggled separately
     * in the settings.
     */
    private val ruServiceDomains = listOf(
        "domain:ru", "domain:su",
        "domain:xn--p1ai",
        "domain:yandex.ru", "domain:mail.ru", "domain:gosuslugi.ru", "domain:mos.ru",
        "domain:nalog.gov.ru", "domain:pochta.ru", "domain:rt.ru", "domain:megafon.ru",
        "domain:mts.ru", "domain:beeline.ru", "domain:tele2.ru", "domain:t2.ru",
        "domain:2gis.ru", "domain:drom.ru", "domain:hh.ru", "domain:samokat.ru",
        "domain:delivery-club.ru",
    )

    private val bankDirectDomains = listOf(
        "domain:sberbank.ru", "domain:tbank.ru", "domain:alfabank.ru", "domain:vtb.ru",
        "domain:gazprombank.ru", "domain:domclick.ru", "domain:yoomoney.ru",
    )

    private val marketplaceDirectDomains = listOf(
        "domain:yandex.market", "domain:wildberries.ru", "domain:ozon.ru", "domain:avito.ru",
    )

    private val mediaDirectDomains = listOf(
        "domain:rutube.ru", "domain:rutube.news", "domain:rutube.video", "domain:rutubevideo.ru",
        "domain:okko.tv", "domain:ivi.ru", "domain:kinopoisk.ru", "domain:kion.ru",
        "domain:wink.ru", "domain:wink.rt.ru", "domain:start.ru", "domain:premier.one",
        "domain:more.tv", "domain:smotrim.ru", "domain:russia.tv", "domain:smotreshka.tv",
        "domain:tricolor.tv", "domain:ntvplus.tv", "domain:limehd.tv",
        "domain:vkvideo.ru", "domain:vk.com", "domain:ok.ru",
    )

    /**
     * App package catalogs pair with the domain catalogs above and are chosen by the same four
     * category flags.
     */
    private val ruServiceAppPackages = listOf(
        "ru.yandex.searchplugin", "ru.yandex.browser", "ru.yandex.yandexmaps",
        "ru.yandex.music", "ru.yandex.taxi",
        "ru.rostel",
        "ru.gosuslugi", "ru.gosuslugi.auto",
        "ru.megafon.mlk", "ru.mts", "ru.beeline.services",
        "ru.tele2.mytele2", "ru.dublgis.dgismobile",
    )

    private val bankAppPackages = listOf(
        "ru.sberbankmobile", "com.idamob.tinkoff.android", "ru.alfabank.mobile.android",
        "ru.vtb24.mobilebanking.android", "ru.vtb.mobilebanking.android",
    )

    private val marketplaceAppPackages = listOf(
        "ru.yandex.market", "ru.ozon.app.android", "com.wildberries.ru", "com.avito.android",
    )

    private val mediaAppPackages = listOf(
        "ru.rutube.app",
        "rtb.mobile.android",
        "ru.okko.android", "ru.more.play", "ru.ivi.client",
        "ru.kinopoisk", "ru.yandex.kinopoisk", "ru.mts.mtstv", "ru.mts.kion",
        "ru.rt.video.app", "ru.rt.video.app.mobile", "ru.rt.video.app.tv",
        "ru.start.androidmobile", "ru.start.mobile", "ru.tnt_premier",
        "ru.smotreshka.android", "ru.spbtv", "ru.tricoloronline.mobile",
        "com.vkontakte.android", "com.vk.video", "com.vk.vkvideo", "ru.ok.android",
    )

    // Package groups whose bypass state is reported by directAppBypassStatus.
    private val directAppProbeGroups = linkedMapOf(
        "gosuslugi" to listOf("ru.rostel", "ru.gosuslugi", "ru.gosuslugi.auto"),
        "rutube" to listOf("ru.rutube.app", "rtb.mobile.android"),
        "wink" to listOf("ru.rt.video.app", "ru.rt.video.app.mobile", "ru.rt.video.app.tv"),
    )

    val browserQuicBlockPackages = listOf<String>()

    private val alwaysLocalBreakoutDomains
        get() = FobosRouteBrain.localBreakoutDomains

    /**
     * fobosRussianAppBypass is a master switch: when it is off, the list is empty even if category
     * flags are on. Categories are appended in a fixed order and may overlap; callers remove
     * duplicates with distinct.
     */
    private val enabledSmartDirectDomains
        get() = buildList {
            if (!DataStore.fobosRussianAppBypass) return@buildList
            if (DataStore.fobosDirectRuServices) addAll(ruServiceDomains)
            if (DataStore.fobosDirectBanks) addAll(bankDirectDomains)
            if (DataStore.fobosDirectMarketplaces) addAll(marketplaceDirectDomains)
            if (DataStore.fobosDirectMedia) addAll(mediaDirectDomains)
        }

    /**
     * distinct keeps the first occurrence, so always-on breakout domains keep their position ahead
     * of category and adaptive rules.
     */
    val localBreakoutDomains: List<String>
        get() = (
            alwaysLocalBreakoutDomains +
                enabledSmartDirectDomains +
                FobosAdaptiveRouteStore.getDirectRules()
            ).distinct()

    /**
     * Produces one space-separated token per probe group, in insertion order from linkedMapOf.
     * Example: requested {ru.gosuslugi, ru.rutube.app} and applied {ru.gosuslugi} give
     * "gosuslugi=excluded[ru.gosuslugi]
     * rutube=requested-not-installed-or-not-visible[ru.rutube.app] wink=not-requested[none]".
     */
    fun directAppBypassStatus(
        requestedPackages: Set<String>,
        appliedPackages: Set<String>,
    ) = directAppProbeGroups.entries.joinToString(" ") { (name, packages) ->
        val applied = packages.filter(appliedPackages::contains)
        val requested = packages.filter(requestedPackages::contains)
        val state = when {
            // Applied outranks requested, and the bracket then lists the applied packages instead
            // of the requested ones.
            applied.isNotEmpty() -> "excluded"
            requested.isNotEmpty() -> "requested-not-installed-or-not-visible"
            else -> "not-requested"
        }
        "$name=$state[${(applied.ifEmpty { requested }).joinToString("|").ifBlank { "none" }}]"
    }

    /**
     * Same composition as localBreakoutDomains, except that a non-empty serverRuDirectOverride
     * replaces the settings-driven categories.
     */
    val directDomains: List<String>
        get() = (
            alwaysLocalBreakoutDomains +
                (serverRuDirectOverride?.takeIf { it.isNotEmpty() }?.toList() ?: enabledSmartDirectDomains) +
                FobosAdaptiveRouteStore.getDirectRules()
            ).distinct()

    /**
     * The master switch is checked before the override, so a server list cannot enable app bypass
     * while the user has it off.
     */
    val builtInDirectAppPackages: List<String>
        get() = if (!DataStore.fobosRussianAppBypass) emptyList() else (
            serverRuAppsOverride?.takeIf { it.isNotEmpty() }?.toList() ?: buildList {
                if (DataStore.fobosDirectRuServices) addAll(ruServiceAppPackages)
                if (DataStore.fobosDirectBanks) addAll(bankAppPackages)
                if (DataStore.fobosDirectMarketplaces) addAll(marketplaceAppPackages)
                if (DataStore.fobosDirectMedia) addAll(mediaAppPackages)
            }
            ).distinct()

    /**
     * geoip:private is always present; geoip:ru is added only when both the master switch and the
     * ru-services flag are on.
     */
    val directIps: List<String>
        get() = (
            listOf("geoip:private") +
                (listOf("geoip:ru").takeIf { DataStore.fobosRussianAppBypass && DataStore.fobosDirectRuServices }
                    ?: emptyList())
            ).distinct()

    /**
     * Always four entries in fixed order; enabled combines the master switch with each category
     * flag.
     */
    val smartDirectCategoryStates: List<SmartDirectCategoryState>
        get() = listOf(
            SmartDirectCategoryState(
                id = "ru-services",
                enabled = DataStore.fobosRussianAppBypass && DataStore.fobosDirectRuServices,
                domainRules = ruServiceDomains.size,
                appPackages = ruServiceAppPackages.size,
            ),
            SmartDirectCategoryState(
                id = "banks",
                enabled = DataStore.fobosRussianAppBypass && DataStore.fobosDirectBanks,
                domainRules = bankDirectDomains.size,
                appPackages = bankAppPackages.size,
            ),
            SmartDirectCategoryState(
                id = "marketplaces",
                enabled = DataStore.fobosRussianAppBypass && DataStore.fobosDirectMarketplaces,
                domainRules = marketplaceDirectDomains.size,
                appPackages = marketplaceAppPackages.size,
            ),
            SmartDirectCategoryState(
                id = "media",
                enabled = DataStore.fobosRussianAppBypass && DataStore.fobosDirectMedia,
                domainRules = mediaDirectDomains.size,
                appPackages = mediaAppPackages.size,
            ),
        )

    /**
     * Store proxy rules come first, so after distinct they keep priority in ordering over engine
     * and brain domains.
     */
    val appProxyDomains
        get() = (
            FobosAdaptiveRouteStore.getProxyRules() +
                FobosAdaptiveEngine.proxyDomains +
                FobosRouteBrain.proxyDomains
            ).distinct()

    val appProxyIpRanges get() = FobosAdaptiveEngine.proxyIpRanges

    /**
     * Merges engine and brain UDP lists, keeping first occurrences.
     */
    val udpProxyAppDomains get() = (FobosAdaptiveEngine.udpProxyDomains + FobosRouteBrain.udpProxyDomains).distinct()

    val quicBlockAppDomains get() = FobosAdaptiveEngine.quicBlockDomains

    val quicBlockPackages get() = (FobosAdaptiveEngine.quicBlockPackages + FobosRouteBrain.quicBlockPackages).distinct()

    val tcpOnlyAppDomains get() = (FobosAdaptiveEngine.tcpOnlyDomains + FobosRouteBrain.tcpOnlyDomains).distinct()

    /**
     * The store's proxy rules also get remote DNS, keeping DNS resolution aligned with the proxied
     * domains.
     */
    val remoteDnsAppDomains
        get() = (
            FobosAdaptiveRouteStore.getProxyRules() +
                FobosAdaptiveEngine.remoteDnsDomains +
                FobosRouteBrain.remoteDnsDomains
            ).distinct()

    val fallbackSensitiveDomains get() = FobosAdaptiveEngine.fallbackSensitiveDomains

    /**
     * Alias of appProxyDomains, recomputed on each read.
     */
    val metaProxyDomains get() = appProxyDomains

    /**
     * Same computation as quicBlockPackages, exposed under a second name.
     */
    val udp443BlockPackages get() = (FobosAdaptiveEngine.quicBlockPackages + FobosRouteBrain.quicBlockPackages).distinct()

    /**
     * Newline-joined form of directDomains, reflecting overrides and settings at read time.
     */
    val directDomainsText: String
        get() = directDomains.joinToString("\n")

    val directIpsText: String
        get() = directIps.joinToString("\n")

    /**
     * Uses the same newline-and-comma splitting as sanitizeDomainsText, so both agree on what
     * counts as an entry.
     */
    fun hasDeprecatedGeositeRu(domainsText: String): Boolean {
        val current = splitDomains(domainsText)
        return current.any { it.equals(DEPRECATED_GEOSITE_RU, ignoreCase = true) }
    }

    /**
     * Trims entries, drops blanks, and swaps each deprecated entry for the whole current
     * directDomains list. Example: [" a ", "", "GEOSITE:RU", "a"] yields "a", then the direct
     * domains, while the second "a" is removed by distinct.
     */
    fun sanitizeDomains(domains: Iterable<String>): List<String> {
        val output = ArrayList<String>()
        domains.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { domain ->
                if (domain.equals(DEPRECATED_GEOSITE_RU, ignoreCase = true)) {
                    output.addAll(directDomains)
                } else {
                    output.add(domain)
                }
            }
        return output.distinct()
    }

    /**
     * Comma-separated input comes back one entry per line, because output is always
     * newline-joined.
     */
    fun sanitizeDomainsText(domainsText: String): String {
        val current = splitDomains(domainsText)
        return sanitizeDomains(current).joinToString("\n")
    }

    /**
     * Accepts both newlines and commas as separators; whitespace-only pieces are discarded.
     */
    private fun splitDomains(domainsText: String): List<String> {
        return domainsText.split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
