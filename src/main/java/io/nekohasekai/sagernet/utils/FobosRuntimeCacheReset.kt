/*
 * Clears the runtime caches of several DNS, routing and quality components in a fixed order and
 * reports what succeeded. reset() runs each step through a local helper that catches failures, so
 * one failing component does not stop the later ones. Labels go into cleared or failed lists. The
 * summary is always recorded to FobosDiagnostics and is also logged as a warning when any step
 * failed.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.bg.LocalResolver
import io.nekohasekai.sagernet.database.FobosBestIpCdnBrain
import io.nekohasekai.sagernet.database.FobosFallbackSensitiveRoutePolicy
import io.nekohasekai.sagernet.database.FobosQualityEngine
import io.nekohasekai.sagernet.database.FobosRouteBrain
import io.nekohasekai.sagernet.ktx.Logs

object FobosRuntimeCacheReset {
    data class Result(
        val source: String,
        val cleared: List<String>,
        val failed: List<String>
    ) {
        /**
         * ok depends only on failures, so a result with nothing cleared and nothing failed would
         * still be ok.
         */
        val ok: Boolean get() = failed.isEmpty()

        fun summary(): String {
            // An empty list joins to a blank string, which is shown as "none".
            val clearedPart = cleared.joinToString(",").ifBlank { "none" }
            val failedPart = failed.joinToString(",").ifBlank { "none" }
            return "source=$source ok=$ok cleared=$clearedPart failed=$failedPart"
        }
    }

    fun reset(source: String): Result {
        val cleared = mutableListOf<String>()
        val failed = mutableListOf<String>()

        // The local helper appends to the enclosing cleared and failed lists.
        fun clear(label: String, block: () -> Unit) {
            runCatching { block() }
                .onSuccess { cleared += label }
                .onFailure { error ->
                    failed += "$label:${error::class.java.simpleName}"
                    // A failure is listed as label plus exception class, e.g.
                    // "quality-engine:IllegalStateException", and the exception is recorded at W
                    // level.
                    FobosDiagnostics.recordException("W", "FobosRuntimeCacheReset", error)
                }
        }

        // Steps run one after another in this order, and each runs whether or not earlier ones
        // failed.
        clear("local-resolver-dns") { LocalResolver.clearRuntimeCaches() }
        clear("layered-probe-dns") { FobosLayeredProbe.clearRuntimeCaches() }
        clear("route-brain-session") { FobosRouteBrain.resetSession() }
        clear("fallback-sensitive-pins") { FobosFallbackSensitiveRoutePolicy.clear() }
        clear("quality-engine") { FobosQualityEngine.clear() }
        clear("best-ip-cdn-brain") { FobosBestIpCdnBrain.clear() }
        clear("package-cache") { PackageCache.reload() }

        val result = Result(source, cleared, failed)
        FobosDiagnostics.record("I", "FobosRuntimeCacheReset", result.summary())
        if (failed.isNotEmpty()) {
            Logs.w("FOBOS runtime cache reset partial failure: ${result.summary()}")
        }
        return result
    }
}
