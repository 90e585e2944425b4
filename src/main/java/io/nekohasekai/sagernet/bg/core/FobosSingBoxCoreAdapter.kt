/*
 * Reports sing-box availability from FobosSingBoxRuntime.locate(), which runs again on every read
 * of available and every diagnostic call. Builds a diagnostic line from the runtime source, its
 * packaging flag, fixed policy constants and the config builder's own summary.
 */
package io.nekohasekai.sagernet.bg.core

object FobosSingBoxCoreAdapter : FobosCoreAdapter {
    const val ANDROID_EXECUTION_POLICY = "apk-or-signed-plugin-only"
    const val MIN_STABLE_LINE = "1.13.x"

    override val backend: FobosCoreBackend = FobosCoreBackend.SING_BOX
    override val available: Boolean get() = FobosSingBoxRuntime.locate().available

    override fun diagnosticSummary(): String {
        val r = FobosSingBoxRuntime.locate()
        return "backend=${backend.id} available=${r.available} minStableLine=$MIN_STABLE_LINE " +
            "executionPolicy=$ANDROID_EXECUTION_POLICY status=gated-one-profile-runtime " +
            "runtimeSource=${r.source} runtimeSafe=${r.safePackaging} ${FobosSingBoxConfigBuilder.diagnosticSummary()}"
    }
}
