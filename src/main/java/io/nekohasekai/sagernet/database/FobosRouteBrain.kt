/*
 * Turns periodic watchdog probe results into a tunnel health score and supplies routing lists
 * built from fixed policy packs. Each observeWatchdog call increments atomic counters, blends a
 * per-probe score into a weighted moving average, may stamp the event time, and writes every
 * counter to DataStore.configurationStore. healthSnapshot and diagnostics read those stored values
 * back and use the in-memory counters only when a lookup returns null or throws. shouldSoftHeal
 * and shouldHardRestart turn caller-supplied failure counts and that score into heal decisions,
 * gated by DataStore.fobosSelfHealingTunnel and a cooldown. The merged domain and package lists
 * are non-empty only while DataStore.fobosRouteBrain is on.
 */
package io.nekohasekai.sagernet.database

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object FobosRouteBrain {

    /**
     * Score is the unscaled 0..100 value, and lastEventAgeMs is -1 when no event time has been
     * recorded.
     */
    data class HealthSnapshot(
        val score: Int,
        val state: String,
        val samples: Int,
        val tunnelFailures: Int,
        val slowTunnelSamples: Int,
        val softHeals: Int,
        val hardRestarts: Int,
        val lastEventAgeMs: Long,
    )

    /**
     * udpProxyDomains and remoteDnsDomains default to proxyDomains, so a pack that sets only
     * proxyDomains also puts those domains in both lists; a pack passes emptyList() to opt out, as
     * two packs below do for UDP.
     */
    data class PolicyPack(
        val id: String,
        val reason: String,
        val proxyDomains: List<String> = emptyList(),
        val udpProxyDomains: List<String> = proxyDomains,
        val tcpOnlyDomains: List<String> = emptyList(),
        val remoteDnsDomains: List<String> = proxyDomains,
        val quicBlockPackages: List<String> = emptyList(),
        val localBreakoutDomains: List<String> = emptyList(),
    )

    /**
     * The health score is held multiplied by this factor so integer averaging keeps three
     * decimals; full health of 100 is stored as 100000.
     */
    private const val SCORE_SCALE = 1000
    /**
     * Each probe computes new = (old * 7 + sample * 1000 * 3) / 10, moving the score 30% of the
     * way toward the sample.
     */
    private const val EWMA_PREVIOUS_WEIGHT = 7
    private const val EWMA_CURRENT_WEIGHT = 3
    /**
     * healthSnapshot labels scores below 45 as bad and scores from 45 to 69 as degraded; anything
     * from 70 up is stable.
     */
    private const val BAD_SCORE = 45
    private const val DEGRADED_SCORE = 70
    /**
     * A successful tunnel probe taking at least this long counts as slow and scores 62.
     */
    private const val SLOW_TUNNEL_MS = 3_500L

    /**
     * persistSnapshot writes the counters under these keys and healthSnapshot reads them back, so
     * the stored values take precedence over the in-memory atomics.
     */
    private const val KEY_SAMPLES = "fobosRouteBrainSamples"
    private const val KEY_TUNNEL_FAILURES = "fobosRouteBrainTunnelFailures"
    private const val KEY_SLOW_TUNNEL = "fobosRouteBrainSlowTunnelSamples"
    private const val KEY_SERVER_ONLY = "fobosRouteBrainServerOnlyEvents"
    private const val KEY_SOFT_HEALS = "fobosRouteBrainSoftHeals"
    private const val KEY_HARD_RESTARTS = "fobosRouteBrainHardRestarts"
    private const val KEY_LAST_EVENT_AT = "fobosRouteBrainLastEventAt"
    private const val KEY_HEALTH_SCORE = "fobosRouteBrainHealthScoreScaled"

    private val watchdogSamples = AtomicInteger()
    private val tunnelFailures = AtomicInteger()
    private val slowTunnelSamples = AtomicInteger()
    private val serverOnlyEvents = AtomicInteger()
    private val softHeals = AtomicInteger()
    private val hardRestarts = AtomicInteger()
    private val lastEventAt = AtomicLong()
    /**
     * The score starts at full health, stored in scaled form.
     */
    private val healthScoreScaled = AtomicInteger(100 * SCORE_SCALE)

    /**
     * The list order sets the order of the merged getters' output, because distinct keeps the
     * first occurrence of each entry.
     */
    val policyPacks = listOf(
        PolicyPack(
            id = "brain-tiktok-edge-direct",
            reason = "Avoid VPN-to-Akamai edge mismatch for TikTok web by preferring local breakout.",
            localBreakoutDomains = listOf(
                "domain:tiktok.com",
                "domain:tiktokv.com",
                "domain:tiktokcdn.com",
                "domain:tiktokcdn-eu.com",
                "domain:ttwstatic.com",
                "domain:muscdn.com",
                "domain:musical.ly",
                "domain:byteoversea.com",
                "domain:byteoversea.net",
                "domain:bytefcdn-oversea.com",
                "domain:ibyteimg.com",
                "domain:ibytedtos.com",
                "domain:snssdk.com",
            ),
        ),
        PolicyPack(
            id = "brain-realtime-tcp-start",
            reason = "Keep realtime-heavy apps away from UDP/QUIC startup stalls while preserving the fast TCP tunnel.",
            proxyDomains = FobosStreamingMediaProfile.telegramProxyDomains + listOf(
                "domain:instagram.com",
                "domain:cdninstagram.com",
                "domain:fbcdn.net",
                "domain:graph.instagram.com",
                "domain:youtube.com",
                "domain:googlevideo.com",
                "domain:ytimg.com",
                "domain:tradingview.com",
            ),
            udpProxyDomains = emptyList(),
            tcpOnlyDomains = FobosStreamingMediaProfile.telegramProxyDomains + listOf(
                "domain:instagram.com",
                "domain:cdninstagram.com",
                "domain:fbcdn.net",
                "domain:graph.instagram.com",
                "domain:youtube.com",
                "domain:googlevideo.com",
                "domain:ytimg.com",
                "domain:tradingview.com",
            ),
            quicBlockPackages = FobosStreamingMediaProfile.telegramPackages + listOf(
                "com.instagram.android",
                "com.google.android.youtube",
            ),
        ),
        PolicyPack(
            id = "brain-ai-session-stability",
            reason = "Keep AI sessions and their static/API domains on protected tunneled DNS.",
            proxyDomains = listOf(
                "domain:chatgpt.com",
                "domain:openai.com",
                "domain:oaistatic.com",
                "domain:oaiusercontent.com",
                "domain:grok.com",
                "domain:x.ai",
            ),
            udpProxyDomains = emptyList(),
        ),
    )

    /**
     * Every getter rebuilds its list and rechecks the flag on each read, so toggling
     * DataStore.fobosRouteBrain takes effect on the next access.
     */
    val proxyDomains: List<String>
        get() = if (DataStore.fobosRouteBrain) {
            // distinct collapses entries repeated across packs, so a domain listed in two packs
            // appears once.
            policyPacks.flatMap { it.proxyDomains }.distinct()
        } else {
            emptyList()
        }

    val udpProxyDomains: List<String>
        get() = if (DataStore.fobosRouteBrain) {
            policyPacks.flatMap { it.udpProxyDomains }.distinct()
        } else {
            emptyList()
        }

    val tcpOnlyDomains: List<String>
        get() = if (DataStore.fobosRouteBrain) {
            policyPacks.flatMap { it.tcpOnlyDomains }.distinct()
        } else {
            emptyList()
        }

    val remoteDnsDomains: List<String>
        get() = if (DataStore.fobosRouteBrain) {
            policyPacks.flatMap { it.remoteDnsDomains }.distinct()
        } else {
            emptyList()
        }

    val quicBlockPackages: List<String>
        get() = if (DataStore.fobosRouteBrain) {
            policyPacks.flatMap { it.quicBlockPackages }.distinct()
        } else {
            emptyList()
        }

    val localBreakoutDomains: List<String>
        get() = if (DataStore.fobosRouteBrain) {
            policyPacks.flatMap { it.localBreakoutDomains }.distinct()
        } else {
            emptyList()
        }

    /**
     * Persisting right after the reset matters because healthSnapshot prefers the stored values
     * and would otherwise keep reporting the previous session.
     */
    fun resetSession() {
        watchdogSamples.set(0)
        tunnelFailures.set(0)
        slowTunnelSamples.set(0)
        serverOnlyEvents.set(0)
        softHeals.set(0)
        hardRestarts.set(0)
        lastEventAt.set(0L)
        healthScoreScaled.set(100 * SCORE_SCALE)
        persistSnapshot()
    }

    /**
     * Counters move before the score is updated, and the event time is stamped only for a failed,
     * hard-failed or slow probe. A clean, fast probe leaves lastEventAt alone, so lastEventAgeMs
     * keeps growing.
     */
    fun observeWatchdog(
        serverOk: Boolean,
        serverElapsedMs: Long,
        tunnelOk: Boolean,
        tunnelElapsedMs: Long,
        hardTunnelFailure: Boolean,
    ) {
        watchdogSamples.incrementAndGet()
        // A hard failure counts as a tunnel failure even when tunnelOk is true.
        if (!tunnelOk || hardTunnelFailure) {
            tunnelFailures.incrementAndGet()
        }
        // Slowness is counted only for tunnel probes that succeeded, so a slow failed probe adds
        // to failures alone.
        if (tunnelOk && tunnelElapsedMs >= SLOW_TUNNEL_MS) {
            slowTunnelSamples.incrementAndGet()
        }
        // Counts probes where the server check failed but the tunnel still worked; this total
        // appears only in diagnostics.
        if (!serverOk && tunnelOk) {
            serverOnlyEvents.incrementAndGet()
        }

        val sampleScore = sampleScore(
            serverOk = serverOk,
            serverElapsedMs = serverElapsedMs,
            tunnelOk = tunnelOk,
            tunnelElapsedMs = tunnelElapsedMs,
            hardTunnelFailure = hardTunnelFailure,
        )
        updateHealthScore(sampleScore)
        // The server threshold here is 1000 ms, the same cutoff sampleScore uses for the 90 score.
        if (!serverOk || !tunnelOk || hardTunnelFailure || serverElapsedMs >= 1_000L || tunnelElapsedMs >= SLOW_TUNNEL_MS) {
            lastEventAt.set(SystemClock.elapsedRealtime())
        }
        persistSnapshot()
    }

    fun observeSoftHeal() {
        softHeals.incrementAndGet()
        lastEventAt.set(SystemClock.elapsedRealtime())
        persistSnapshot()
    }

    fun observeHardRestart() {
        hardRestarts.incrementAndGet()
        lastEventAt.set(SystemClock.elapsedRealtime())
        persistSnapshot()
    }

    /**
     * The failure counts come from the caller, not from this object's counters. Checks run in
     * order: the feature flag, then the cooldown, which still blocks when elapsed equals cooldown.
     * Next, any hard failure heals, and a failed probe heals at one or more failures. Slowness
     * needs at least two failures, so tunnelSlow=true with tunnelFailures=1 returns false.
     */
    fun shouldSoftHeal(
        tunnelFailures: Int,
        tunnelFailed: Boolean,
        tunnelSlow: Boolean,
        hardTunnelFailures: Int,
        elapsedSinceLastHealMs: Long,
        cooldownMs: Long,
    ): Boolean {
        if (!DataStore.fobosSelfHealingTunnel) return false
        if (elapsedSinceLastHealMs <= cooldownMs) return false
        if (hardTunnelFailures >= 1) return true
        if (tunnelFailed && tunnelFailures >= 1) return true
        return tunnelSlow && tunnelFailures >= 2
    }

    /**
     * After the same flag and cooldown gates, a restart needs two hard failures, four failures, or
     * three failures while the score is below 45. With three failures, a score of 40 restarts and
     * a score of 50 does not.
     */
    fun shouldHardRestart(
        tunnelFailures: Int,
        hardTunnelFailures: Int,
        elapsedSinceLastRestartMs: Long,
        cooldownMs: Long,
    ): Boolean {
        if (!DataStore.fobosSelfHealingTunnel) return false
        if (elapsedSinceLastRestartMs <= cooldownMs) return false
        // The score comes from the stored snapshot, the same one diagnostics shows.
        val snapshot = healthSnapshot()
        return hardTunnelFailures >= 2 ||
            tunnelFailures >= 4 ||
            (snapshot.score < BAD_SCORE && tunnelFailures >= 3)
    }

    fun healthSnapshot(): HealthSnapshot {
        val samples = metricInt(KEY_SAMPLES, watchdogSamples.get())
        val failures = metricInt(KEY_TUNNEL_FAILURES, tunnelFailures.get())
        val slow = metricInt(KEY_SLOW_TUNNEL, slowTunnelSamples.get())
        val heals = metricInt(KEY_SOFT_HEALS, softHeals.get())
        val restarts = metricInt(KEY_HARD_RESTARTS, hardRestarts.get())
        // Integer division truncates, so a stored 69999 becomes 69 and is labeled degraded rather
        // than stable.
        val score = (metricInt(KEY_HEALTH_SCORE, healthScoreScaled.get()) / SCORE_SCALE).coerceIn(0, 100)
        val state = when {
            score < BAD_SCORE -> "bad"
            score < DEGRADED_SCORE -> "degraded"
            else -> "stable"
        }
        // A stored 0 means no event yet and maps to an age of -1; otherwise the age is measured on
        // the elapsedRealtime clock.
        val lastEventMs = metricLong(KEY_LAST_EVENT_AT, lastEventAt.get())
        return HealthSnapshot(
            score = score,
            state = state,
            samples = samples,
            tunnelFailures = failures,
            slowTunnelSamples = slow,
            softHeals = heals,
            hardRestarts = restarts,
            lastEventAgeMs = if (lastEventMs == 0L) -1L else SystemClock.elapsedRealtime() - lastEventMs,
        )
    }

    /**
     * serverOnly is read separately because HealthSnapshot has no field for it. The totals line
     * uses the merged getters and reads 0 while route brain is off, but the per-pack lines count
     * each pack's own lists regardless of the flag.
     */
    fun diagnostics(): String {
        val snapshot = healthSnapshot()
        return buildString {
            appendLine("FOBOS Route Brain 0.3")
            appendLine(
                "enabled=${DataStore.fobosRouteBrain} selfHealing=${DataStore.fobosSelfHealingTunnel} " +
                    "health=${snapshot.state}/${snapshot.score} samples=${snapshot.samples} " +
                    "failures=${snapshot.tunnelFailures} slow=${snapshot.slowTunnelSamples} " +
                    "serverOnly=${metricInt(KEY_SERVER_ONLY, serverOnlyEvents.get())} " +
                    "softHeals=${snapshot.softHeals} hardRestarts=${snapshot.hardRestarts} " +
                    "lastEventAgeMs=${snapshot.lastEventAgeMs}",
            )
            appendLine(
                "policyPacks=${policyPacks.size} proxy=${proxyDomains.size} tcpOnly=${tcpOnlyDomains.size} " +
                    "remoteDns=${remoteDnsDomains.size} localBreakout=${localBreakoutDomains.size} " +
                    "quicPackages=${quicBlockPackages.size}",
            )
            for (pack in policyPacks) {
                appendLine(
                    "${pack.id}: proxy=${pack.proxyDomains.size}, tcpOnly=${pack.tcpOnlyDomains.size}, " +
                        "remoteDns=${pack.remoteDnsDomains.size}, localBreakout=${pack.localBreakoutDomains.size}",
                )
            }
        }.trim()
    }

    /**
     * Returns readable error messages, and an empty list means every pack passed. udpProxyDomains
     * is checked even though the per-pack diagnostics line does not print it. quicBlockPackages
     * entries are checked only for blankness, not for a rule prefix.
     */
    fun validate(): List<String> {
        val errors = mutableListOf<String>()
        val ids = mutableSetOf<String>()
        for (pack in policyPacks) {
            if (pack.id.isBlank()) {
                errors += "route brain policy has empty id"
            }
            // A blank id is still added to the set, so a second blank id also reports a duplicate.
            if (!ids.add(pack.id)) {
                errors += "duplicate route brain policy id: ${pack.id}"
            }

            for ((label, values) in listOf(
                "proxyDomains" to pack.proxyDomains,
                "udpProxyDomains" to pack.udpProxyDomains,
                "tcpOnlyDomains" to pack.tcpOnlyDomains,
                "remoteDnsDomains" to pack.remoteDnsDomains,
                "localBreakoutDomains" to pack.localBreakoutDomains,
            )) {
                for (value in values) {
                    if (!isSupportedDomainRule(value)) {
                        errors += "${pack.id}: $label contains unsupported rule: $value"
                    }
                }
            }

            for (value in pack.quicBlockPackages) {
                if (value.isBlank()) {
                    errors += "${pack.id}: quicBlockPackages contains blank package name"
                }
            }
        }
        return errors
    }

    /**
     * Only the prefix is checked; a value such as "domain:" with nothing after it passes.
     */
    private fun isSupportedDomainRule(rule: String): Boolean {
        return rule.startsWith("domain:") ||
            rule.startsWith("full:") ||
            rule.startsWith("regexp:")
    }

    // Weighted moving average of sample scores, kept scaled by SCORE_SCALE.
    private fun updateHealthScore(sampleScore: Int) {
        // The sample is clamped to 0..100 so an out-of-range score cannot push the average past
        // its bounds.
        val clampedSample = sampleScore.coerceIn(0, 100)
        // The compare-and-set loop retries whenever another thread changed the score between get
        // and set, so concurrent probes are never lost. Example: current 100000 with a sample of
        // 10 gives (700000 + 30000) / 10 = 73000, which reads as 73.
        while (true) {
            val current = healthScoreScaled.get()
            val next = (
                current * EWMA_PREVIOUS_WEIGHT +
                    clampedSample * SCORE_SCALE * EWMA_CURRENT_WEIGHT
                ) / (EWMA_PREVIOUS_WEIGHT + EWMA_CURRENT_WEIGHT)
            if (healthScoreScaled.compareAndSet(current, next.coerceIn(0, 100 * SCORE_SCALE))) {
                return
            }
        }
    }

    /**
     * runCatching swallows store errors, and the in-memory counters stay updated. A failure
     * partway leaves some keys updated and some holding older values.
     */
    private fun persistSnapshot() {
        runCatching {
            DataStore.configurationStore.putInt(KEY_SAMPLES, watchdogSamples.get())
            DataStore.configurationStore.putInt(KEY_TUNNEL_FAILURES, tunnelFailures.get())
            DataStore.configurationStore.putInt(KEY_SLOW_TUNNEL, slowTunnelSamples.get())
            DataStore.configurationStore.putInt(KEY_SERVER_ONLY, serverOnlyEvents.get())
            DataStore.configurationStore.putInt(KEY_SOFT_HEALS, softHeals.get())
            DataStore.configurationStore.putInt(KEY_HARD_RESTARTS, hardRestarts.get())
            DataStore.configurationStore.putLong(KEY_LAST_EVENT_AT, lastEventAt.get())
            DataStore.configurationStore.putInt(KEY_HEALTH_SCORE, healthScoreScaled.get())
        }
    }

    private fun metricInt(key: String, fallback: Int): Int {
        // A null result or an exception from the store both fall back to the in-memory value.
        return runCatching { DataStore.configurationStore.getInt(key) ?: fallback }.getOrDefault(fallback)
    }

    private fun metricLong(key: String, fallback: Long): Long {
        return runCatching { DataStore.configurationStore.getLong(key) ?: fallback }.getOrDefault(fallback)
    }

    /**
     * The first matching check decides the score, so a probe that is both slow and has a failed
     * server scores 62, not 82.
     */
    private fun sampleScore(
        serverOk: Boolean,
        serverElapsedMs: Long,
        tunnelOk: Boolean,
        tunnelElapsedMs: Long,
        hardTunnelFailure: Boolean,
    ): Int {
        if (hardTunnelFailure) return 10
        if (!tunnelOk) return 25
        if (tunnelElapsedMs >= SLOW_TUNNEL_MS) return 62
        if (!serverOk) return 82
        if (serverElapsedMs >= 1_000L) return 90
        return 100
    }
}
