/*
 * Defines a fixed catalogue of per-app routing playbooks, each tying Android package names and
 * domain rules to a route plan and to the policy pack ids it needs. diagnostics() renders the
 * catalogue as a text summary, and validate() checks it against two caller-supplied id sets and
 * returns readable issue messages. The list is built once when the object initializes, and the
 * Telegram entry reads its packages and domains from FobosStreamingMediaProfile at that moment. No
 * state changes after that, so both functions depend only on the list and their arguments.
 */
package io.nekohasekai.sagernet.database

/**
 * App Playbooks.
 *
 * Each playbook ties an app's packages and domain rules to a route plan and to
 * the policy packs it requires.
 */
object FobosAppPlaybooks {

    /**
     * Within this object the plan is only printed by diagnostics(); nothing here branches on it.
     */
    enum class RoutePlan {
        PROXY_TCP_REMOTE_DNS,
        LOCAL_BREAKOUT,
    }

    data class Playbook(
        val id: String,
        val displayName: String,
        val routePlan: RoutePlan,
        val reason: String,
        val packages: List<String>,
        val domains: List<String>,
        val requiredPolicies: List<String>,
    )

    /**
     * List order sets the order of diagnostics lines and of validate() messages. validate()
     * expects ids to be unique and non-blank.
     */
    val playbooks: List<Playbook> = listOf(
        Playbook(
            id = "youtube",
            displayName = "YouTube",
            routePlan = RoutePlan.PROXY_TCP_REMOTE_DNS,
            reason = "Стабильный старт медиа: прокси, удаленный DNS и блокировка UDP/QUIC для мобильного приложения.",
            packages = listOf(
                "com.google.android.youtube",
                "com.google.android.apps.youtube.music",
                "com.google.android.apps.youtube.kids",
            ),
            domains = listOf("domain:youtube.com", "domain:googlevideo.com", "domain:ytimg.com"),
            requiredPolicies = listOf("youtube-mobile", "brain-realtime-tcp-start"),
        ),
        Playbook(
            id = "telegram",
            displayName = "Telegram",
            routePlan = RoutePlan.PROXY_TCP_REMOTE_DNS,
            reason = "Медиа, API и large-transfer CDN Telegram держим в защищенном маршруте; потоковые окна проверяются отдельно.",
            packages = FobosStreamingMediaProfile.telegramPackages,
            domains = FobosStreamingMediaProfile.telegramProxyDomains,
            requiredPolicies = listOf("telegram-mobile", "brain-realtime-tcp-start"),
        ),
        Playbook(
            id = "instagram",
            displayName = "Instagram / Meta",
            routePlan = RoutePlan.PROXY_TCP_REMOTE_DNS,
            reason = "Meta CDN и Graph API требуют единый удаленный DNS/прокси маршрут без случайного direct split.",
            packages = listOf(
                "com.instagram.android",
                "com.facebook.katana",
                "com.facebook.orca",
                "com.whatsapp",
                "com.threads.android",
            ),
            domains = listOf("domain:instagram.com", "domain:cdninstagram.com", "domain:facebook.com"),
            requiredPolicies = listOf("meta-mobile", "brain-realtime-tcp-start"),
        ),
        Playbook(
            id = "tiktok",
            displayName = "TikTok",
            routePlan = RoutePlan.LOCAL_BREAKOUT,
            reason = "Akamai/ByteDance часто ломают web edge при смене гео; домены TikTok выводятся напрямую через основную сеть.",
            packages = listOf(
                "com.zhiliaoapp.musically",
                "com.ss.android.ugc.trill",
                "com.ss.android.ugc.aweme",
            ),
            domains = listOf("domain:tiktok.com", "domain:tiktokv.com", "domain:tiktokcdn.com"),
            requiredPolicies = listOf("brain-tiktok-edge-direct"),
        ),
        Playbook(
            id = "tradingview",
            displayName = "TradingView",
            routePlan = RoutePlan.PROXY_TCP_REMOTE_DNS,
            reason = "Realtime/WebSocket графики держим в одном защищенном TCP-пути без QUIC старта.",
            packages = listOf("com.tradingview.tradingviewapp"),
            domains = listOf("domain:tradingview.com", "domain:tradingview-widget.com"),
            requiredPolicies = listOf("tradingview-realtime"),
        ),
    )

    /**
     * Output is a header, a count line, then one line per playbook, for example "tiktok:
     * plan=LOCAL_BREAKOUT packages=3 domains=3 policies=brain-tiktok-edge-direct". trim() drops
     * the newline left by the last appendLine.
     */
    fun diagnostics(): String = buildString {
        appendLine("FOBOS App Playbooks 0.3.4")
        appendLine("playbooks=${playbooks.size}")
        playbooks.forEach { playbook ->
            appendLine("${playbook.id}: plan=${playbook.routePlan} packages=${playbook.packages.size} domains=${playbook.domains.size} policies=${playbook.requiredPolicies.joinToString(",")}")
        }
    }.trim()

    /**
     * Collects every problem without stopping early, so one playbook can add several messages. An
     * empty result means all checks passed.
     */
    fun validate(repairPackIds: Set<String>, routeBrainPolicyIds: Set<String>): List<String> {
        val issues = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        playbooks.forEach { playbook ->
            if (playbook.id.isBlank()) issues += "app playbook has empty id"
            // seen.add returns false for an id already recorded. Blank ids are recorded too, so a
            // second blank id reports both the empty-id and the duplicate message.
            if (!seen.add(playbook.id)) issues += "duplicate app playbook id: ${playbook.id}"
            if (playbook.domains.isEmpty()) issues += "${playbook.id}: domains are empty"
            if (playbook.requiredPolicies.isEmpty()) issues += "${playbook.id}: requiredPolicies are empty"
            // Each domain rule is checked on its own by isSupportedDomainRule.
            playbook.domains.forEach { rule ->
                if (!isSupportedDomainRule(rule)) issues += "${playbook.id}: unsupported domain rule: $rule"
            }
            playbook.packages.forEach { pkg ->
                if (pkg.isBlank()) issues += "${playbook.id}: blank package name"
            }
            // A policy counts as present if either set contains it. With two empty sets, every
            // policy is reported; youtube alone would then yield two "missing policy pack" issues.
            playbook.requiredPolicies.forEach { id ->
                if (!repairPackIds.contains(id) && !routeBrainPolicyIds.contains(id)) {
                    issues += "${playbook.id}: missing policy pack: $id"
                }
            }
        }
        return issues
    }

    /**
     * Only the prefix is checked. The text after it, including any regexp syntax, is not parsed,
     * so a bare "full:" passes.
     */
    private fun isSupportedDomainRule(rule: String): Boolean {
        return rule.startsWith("domain:") || rule.startsWith("full:") || rule.startsWith("regexp:")
    }
}
