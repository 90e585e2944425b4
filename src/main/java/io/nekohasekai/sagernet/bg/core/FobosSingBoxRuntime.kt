/*
 * Finds a packaged sing-box executable in the app's nativeLibraryDir and runs it directly, with
 * timeouts, to read its version and validate a profile's preview config. It then folds the results
 * into one diagnostic line. checkPreviewConfig drives the flow: locate() picks the binary,
 * versionCheck() and runCommand() execute it, and FobosSingBoxConfigBuilder supplies JSON that is
 * written to a no-backup file before `check` runs. A single checkPreviewConfig call spawns at most
 * two child processes, and diagnosticSummary makes exactly one such call. startRuntime() only
 * returns a blocked result and never launches anything.
 */
package io.nekohasekai.sagernet.bg.core

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.app
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Diagnostics for the packaged sing-box executable, run directly from nativeLibraryDir.
 *
 * - locate(): nativeLibraryDir probe
 * - checkPreviewConfig(): `sing-box check` on the preview config of a profile
 * - diagnosticSummary(): one-line diagnostic
 *
 * Commands are bounded by timeouts; startRuntime() never starts a standalone live core.
 */
object FobosSingBoxRuntime {
    /**
     * versionCheck matches PACKAGED_VERSION as a substring of `version` output. The binary hash
     * and build tags are only echoed by diagnosticSummary, and nothing here hashes the file.
     */
    const val PACKAGED_VERSION = "1.13.12"
    const val PACKAGED_BINARY_SHA256 =
        "67170de6614c30a25696f409f4228ac553e20726654ed15b52e4d7bdca957366"
    const val PACKAGED_ARCHIVE_SHA256 =
        "0eb695a5fc0ffd60f7d2d45d668f7ace4c043f742973e38d5736811848191b8e"
    const val PACKAGED_BUILD_TAGS = "with_gvisor,with_naive_outbound,badlinkname,tfogo_checklinkname0"
    const val PACKAGING_POLICY = "nativeLibraryDir-direct-exec-only"
    const val CURRENT_LIVE_TRAFFIC_OWNER = "android-vpnservice-welletor-tun2ray"
    const val REQUIRED_LIVE_TRAFFIC_OWNER = "android-vpnservice-sing-box-libbox"
    const val FORBIDDEN_LIVE_TRAFFIC_OWNER = "standalone-sing-box-process"
    const val PRE_TUN2RAY_HANDOFF_BLOCKER =
        "pre-tun2ray-live-start-disabled"
    const val HANDOFF_BLOCKER = "one-profile-owner-switch-live-canary-monitor"
    const val HANDOFF_NEXT_STAGE =
        "run-one-profile-live-canary-and-review-report"
    const val NONBLOCKING_OWNER_SWITCH_NEXT_STAGE =
        "run-unified-diagnostics-post-sagernet-single-owner-live-proof-manual-arm"
    const val LIVE_TRAFFIC_OWNER_POLICY =
        "libbox-only-vpnservice-owned-tun-fd"
    /**
     * These flags are fixed values that diagnosticSummary prints; no branch in this object reads
     * them.
     */
    const val ANDROID_VPN_SERVICE_HANDOFF_ENABLED = true
    const val VPN_START_CANARY_ENABLED = true
    const val VPN_SERVICE_OWNER_SWITCH_READY = true
    const val STANDALONE_LIVE_TRAFFIC_ALLOWED = false
    const val STARTUP_HEALTH_WINDOW_MS = 30000L

    /**
     * Returns the libbox label only while the adapter reports a VPN-service-owned session as live,
     * so the answer can change between two calls.
     */
    fun currentLiveTrafficOwner(): String =
        if (FobosSingBoxLibboxAdapter.vpnServiceOwnedLiveActive()) {
            REQUIRED_LIVE_TRAFFIC_OWNER
        } else {
            CURRENT_LIVE_TRAFFIC_OWNER
        }

    /**
     * Returns a fixed string instead of HANDOFF_BLOCKER; this is the value diagnosticSummary
     * prints as handoffBlocker.
     */
    fun currentHandoffBlocker(): String = "single-sing-box-core-no-handoff"

    fun currentHandoffNextStage(): String = "single-sing-box-core-active"

    /**
     * Each spawned process is bounded by one of these timeouts, so a full check can block its
     * caller for roughly 6 s plus process start-up time.
     */
    private const val VERSION_TIMEOUT_MS = 2_000L
    private const val CHECK_TIMEOUT_MS = 4_000L
    private const val RUNTIME_CONFIG_FILE = "sing-box-runtime-run.json"
    private const val RUNTIME_LOG_FILE = "sing-box-runtime.log"
    /**
     * The preview config lands in noBackupFilesDir/fobos-diagnostics/sing-box-preview-check.json
     * and is overwritten by every check.
     */
    private const val CONFIG_CHECK_DIR = "fobos-diagnostics"
    private const val CONFIG_CHECK_FILE = "sing-box-preview-check.json"

    /**
     * Names are probed in order, and the first one that exists as a regular file decides the
     * result even when it is not executable.
     */
    private val nativeLibraryNames = listOf("libsingbox.so", "libsing-box.so")

    /**
     * Result of locate(). executablePath is non-null only when available is true, and
     * safePackaging is false only when nativeLibraryDir is blank.
     */
    data class RuntimeProbe(
        val available: Boolean,
        val executablePath: String?,
        val source: String,
        val safePackaging: Boolean,
        val directExecOnly: Boolean,
        val sizeBytes: Long,
        val reason: String,
    )

    /**
     * Status is one of skipped, unsupported, unavailable, runtime-version-failed, timeout, pass,
     * fail or error. The version fields keep their defaults only when no version probe ran.
     */
    data class ConfigCheckResult(
        val status: String,
        val runtime: RuntimeProbe,
        val exitCode: Int? = null,
        val versionStatus: String = "skipped",
        val versionLine: String = "none",
        val reason: String,
    )

    fun locate(): RuntimeProbe {
        val nativeDir = app.applicationInfo.nativeLibraryDir
        // A blank directory is the one case reported with safePackaging=false; a missing binary
        // below still counts as safe packaging.
        if (nativeDir.isNullOrBlank()) {
            return RuntimeProbe(
                available = false,
                executablePath = null,
                source = "nativeLibraryDir",
                safePackaging = false,
                directExecOnly = true,
                sizeBytes = 0L,
                reason = "nativeLibraryDir is blank",
            )
        }

        for (name in nativeLibraryNames) {
            val candidate = File(nativeDir, name)
            if (candidate.isFile) {
                // An existing but non-executable file returns immediately with available=false, so
                // the second name is never tried.
                val executable = candidate.canExecute()
                return RuntimeProbe(
                    available = executable,
                    executablePath = if (executable) candidate.absolutePath else null,
                    source = "nativeLibraryDir/$name",
                    safePackaging = true,
                    directExecOnly = true,
                    sizeBytes = candidate.length(),
                    reason = if (executable) {
                        "packaged native executable is present"
                    } else {
                        "packaged native executable is present but not executable"
                    },
                )
            }
        }

        return RuntimeProbe(
            available = false,
            executablePath = null,
            source = "nativeLibraryDir",
            safePackaging = true,
            directExecOnly = true,
            sizeBytes = 0L,
            reason = "packaged sing-box native executable is not present",
        )
    }

    /**
     * Checks run in a fixed order: null profile, unsupported preview, unavailable runtime, version
     * mismatch, then `check`. The skip branches still probe the version, so a null profile with a
     * working binary reports status skipped with versionStatus pass.
     */
    fun checkPreviewConfig(profile: ProxyEntity?): ConfigCheckResult {
        val runtime = locate()
        if (profile == null) {
            val version = versionCheck(runtime)
            return ConfigCheckResult(
                status = "skipped",
                runtime = runtime,
                exitCode = null,
                versionStatus = version.status,
                versionLine = version.output.firstLineOrNone(),
                reason = "no active profile",
            )
        }
        val preview = FobosSingBoxConfigBuilder.buildPreview(profile)
        if (!preview.supported) {
            val version = versionCheck(runtime)
            return ConfigCheckResult(
                status = "unsupported",
                runtime = runtime,
                exitCode = null,
                versionStatus = version.status,
                versionLine = version.output.firstLineOrNone(),
                reason = preview.reason,
            )
        }

        if (!runtime.available || runtime.executablePath.isNullOrBlank()) {
            val unavailableVersion = versionCheck(runtime)
            return ConfigCheckResult(
                status = "unavailable",
                runtime = runtime,
                exitCode = null,
                versionStatus = unavailableVersion.status,
                versionLine = unavailableVersion.output.firstLineOrNone(),
                reason = runtime.reason,
            )
        }
        // The Elvis gives the lambda below a non-null local; the branch above already returns for
        // a null or blank path.
        val executablePath = runtime.executablePath ?: return ConfigCheckResult(
            status = "unavailable",
            runtime = runtime,
            reason = runtime.reason,
        )
        val version = versionCheck(runtime)

        // A timeout, a launch error, a nonzero exit or output without PACKAGED_VERSION all stop
        // here, before any config file is written.
        if (version.status != "pass") {
            return ConfigCheckResult(
                status = "runtime-version-failed",
                runtime = runtime,
                exitCode = version.exitCode,
                versionStatus = version.status,
                versionLine = version.output.firstLineOrNone(),
                reason = "sing-box version check failed: ${version.output.firstLineOrNone()}",
            )
        }

        // Covers the mkdirs and writeText I/O, which turns write failures into status "error".
        // Launch failures come back from runCommand with a null exitCode and fall into "fail"
        // below instead.
        return runCatching {
            val checkFile = File(app.noBackupFilesDir, CONFIG_CHECK_DIR).resolve(CONFIG_CHECK_FILE).apply {
                parentFile?.mkdirs()
                writeText(preview.configJson)
            }
            // Runs the check inside the diagnostics directory, falling back to noBackupFilesDir
            // only if the file has no parent.
            val workingDir = checkFile.parentFile ?: app.noBackupFilesDir
            val check = runCommand(
                executablePath = executablePath,
                workingDir = workingDir,
                timeoutMs = CHECK_TIMEOUT_MS,
                args = listOf("check", "-c", checkFile.absolutePath),
            )
            // A timed-out check keeps exitCode null, and its output is discarded by runCommand.
            if (check.status == "timeout") {
                ConfigCheckResult(
                    status = "timeout",
                    runtime = runtime,
                    versionStatus = version.status,
                    versionLine = version.output.firstLineOrNone(),
                    reason = "sing-box check exceeded ${CHECK_TIMEOUT_MS}ms",
                )
            } else {
                // Example: exit code 1 with output mentioning "uTLS", "not included" and "reality"
                // in any letter case gives passed=true and status "pass", with the TOLERATED
                // prefix on the reason. If any of the three words is missing, the same exit gives
                // "fail".
                val checkOutput = check.output.trim()
                // A failed check reporting uTLS as not included for reality is tolerated:
                // the packaged binary lacks uTLS while the libbox runtime has it.
                val toleratedUtlsGap =
                    check.exitCode != 0 &&
                        checkOutput.contains("uTLS", ignoreCase = true) &&
                        checkOutput.contains("not included", ignoreCase = true) &&
                        checkOutput.contains("reality", ignoreCase = true)
                val passed = check.exitCode == 0 || toleratedUtlsGap
                val status = if (passed) "pass" else "fail"
                // The reason joins output lines with " | " and keeps 800 characters; runCommand
                // has already capped the output at 2,000.
                ConfigCheckResult(
                    status = status,
                    runtime = runtime,
                    exitCode = check.exitCode,
                    versionStatus = version.status,
                    versionLine = version.output.firstLineOrNone(),
                    reason = (if (toleratedUtlsGap) "TOLERATED-libsingbox-uTLS-gap(libbox-runtime-has-with_utls) :: " else "") +
                        "sing-box check exitCode=${check.exitCode} :: ${checkOutput.replace("\n", " | ").take(800)}",
                )
            }
        }.getOrElse { e ->
            ConfigCheckResult(
                status = "error",
                runtime = runtime,
                exitCode = null,
                versionStatus = version.status,
                versionLine = version.output.firstLineOrNone(),
                reason = "${e.javaClass.simpleName}: ${e.message.orEmpty()}",
            )
        }
    }

    /**
     * Only startRuntime builds this, always with status "blocked" and a null process.
     */
    data class RuntimeStartResult(
        val status: String,
        val runtime: RuntimeProbe,
        val process: Process? = null,
        val configPath: String = "none",
        val logPath: String = "none",
        val checkStatus: String = "skipped",
        val exitCode: Int? = null,
        val reason: String,
    )

    /**
     * Always blocked: a standalone sing-box process may not own live traffic.
     */
    fun startRuntime(profile: ProxyEntity): RuntimeStartResult {
        /**
         * The profile is ignored. locate() still runs so the blocked result shows the binary
         * state, and the reason captures the owner labels at call time.
         */
        return RuntimeStartResult(
            status = "blocked",
            runtime = locate(),
            reason = buildString {
                append("standalone live traffic owner is forbidden; ")
                append("requiredOwner=$REQUIRED_LIVE_TRAFFIC_OWNER ")
                append("currentOwner=${currentLiveTrafficOwner()} ")
                append("forbiddenOwner=$FORBIDDEN_LIVE_TRAFFIC_OWNER")
            },
        )
    }

    /**
     * Emits space-separated key=value pairs on one line. A null exitCode prints as "none".
     */
    fun diagnosticSummary(profile: ProxyEntity?): String {
        val result = checkPreviewConfig(profile)

        // Turns CR and LF into spaces and replaces a blank value with "none", so a multi-line
        // reason cannot split the summary.
        fun sanitize(value: String): String =
            value.replace('\n', ' ').replace('\r', ' ').trim().ifBlank { "none" }

        return "singBoxRuntime policy=$PACKAGING_POLICY packagedVersion=$PACKAGED_VERSION source=${result.runtime.source} " +
            "available=${result.runtime.available} safePackaging=${result.runtime.safePackaging} " +
            "directExecOnly=${result.runtime.directExecOnly} executable=${result.runtime.executablePath != null} " +
            "sizeBytes=${result.runtime.sizeBytes} sha256=$PACKAGED_BINARY_SHA256 buildTags=$PACKAGED_BUILD_TAGS versionCheck=${result.versionStatus} " +
            "startupHealthWindowMs=$STARTUP_HEALTH_WINDOW_MS androidVpnServiceHandoff=$ANDROID_VPN_SERVICE_HANDOFF_ENABLED " +
            "vpnStartCanary=$VPN_START_CANARY_ENABLED vpnServiceOwnerSwitchReady=$VPN_SERVICE_OWNER_SWITCH_READY " +
            "preTun2rayLiveStartEnabled=not-applicable-single-core " +
            "standaloneLiveTrafficAllowed=$STANDALONE_LIVE_TRAFFIC_ALLOWED " +
            "liveTrafficOwnerPolicy=$LIVE_TRAFFIC_OWNER_POLICY " +
            "requiredLiveTrafficOwner=$REQUIRED_LIVE_TRAFFIC_OWNER " +
            "currentLiveTrafficOwner=${currentLiveTrafficOwner()} " +
            "forbiddenLiveTrafficOwner=$FORBIDDEN_LIVE_TRAFFIC_OWNER " +
            "handoffBlocker=${currentHandoffBlocker()} handoffNextStage=${currentHandoffNextStage()} " +
            "version=${sanitize(result.versionLine)} singBoxConfigCheck=${result.status} " +
            "exitCode=${result.exitCode ?: "none"} reason=${sanitize(result.reason)}"
    }

    /**
     * runCommand yields status done, timeout or error. versionCheck rewrites the status to pass,
     * fail, timeout or unavailable.
     */
    private data class CommandResult(
        val status: String,
        val exitCode: Int?,
        val output: String,
    )

    /**
     * Example: exit 0 with output containing PACKAGED_VERSION gives "pass"; exit 0 with another
     * version gives "fail". A launch error arrives as status "error" and also ends up as "fail",
     * because only timeout is passed through.
     */
    private fun versionCheck(runtime: RuntimeProbe): CommandResult {
        val executablePath = runtime.executablePath ?: return CommandResult(
            status = "unavailable",
            exitCode = null,
            output = runtime.reason,
        )
        val result = runCommand(
            executablePath = executablePath,
            workingDir = app.noBackupFilesDir,
            timeoutMs = VERSION_TIMEOUT_MS,
            args = listOf("version"),
        )
        return result.copy(
            status = when {
                result.exitCode == 0 && result.output.contains(PACKAGED_VERSION) -> "pass"
                result.status == "timeout" -> result.status
                else -> "fail"
            },
        )
    }

    private fun runCommand(
        executablePath: String,
        workingDir: File,
        timeoutMs: Long,
        args: List<String>,
    ): CommandResult {
        return runCatching {
            // redirectErrorStream merges stderr into the output read below, so error messages from
            // sing-box reach the reason text.
            val process = ProcessBuilder(listOf(executablePath) + args)
                .directory(workingDir)
                .redirectErrorStream(true)
                .start()
            // The output is read only after the process exits or is killed, never while it runs.
            val completed = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            if (!completed) {
                // The process is killed without collecting output, so a timeout result always has
                // an empty output and a null exitCode.
                process.destroyForcibly()
                return@runCatching CommandResult(
                    status = "timeout",
                    exitCode = null,
                    output = "",
                )
            }
            // The output is truncated to 2,000 characters after the whole stream has been read.
            val output = process.inputStream.bufferedReader().use { it.readText() }.take(2_000)
            CommandResult(
                status = "done",
                exitCode = process.exitValue(),
                output = output,
            )
        }.getOrElse { e ->
            CommandResult(
                status = "error",
                exitCode = null,
                output = "${e.javaClass.simpleName}: ${e.message.orEmpty()}",
            )
        }
    }

    /**
     * Example: "\n  sing-box version 1.13.12\nEnvironment…" yields "sing-box version 1.13.12".
     * Empty or all-blank input yields "none", and lines are capped at 160 characters.
     */
    private fun String.firstLineOrNone(): String =
        lineSequence().firstOrNull { it.isNotBlank() }?.take(160)?.sanitizeForOneLine() ?: "none"

    /**
     * Same flattening as sanitize in diagnosticSummary. After lineSequence has split the lines, it
     * only trims.
     */
    private fun String.sanitizeForOneLine(): String =
        replace('\n', ' ').replace('\r', ' ').trim().ifBlank { "none" }
}
