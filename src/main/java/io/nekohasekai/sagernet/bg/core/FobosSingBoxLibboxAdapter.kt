/*
 * Probes and drives the sing-box libbox library through reflection and records each outcome on
 * disk. status() resolves the libbox classes and entrypoints. The factory canary loads the native
 * library, runs version, setup and checkConfig, then creates and closes a CommandServer, writing a
 * stage record around each step. The preflight start always tears its server down, while
 * startVpnServiceOwnedLive keeps the server and TUN descriptor until the next stop or start.
 * Results go to two properties files through a temp file and rename, and are read back as
 * snapshots with an age and staleness. One lock guards the session fields, pendingTunPfd and both
 * files.
 */
package io.nekohasekai.sagernet.bg.core

import android.os.ParcelFileDescriptor
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Properties

/**
 * Declared as an object, so the lock, the kept session and the pending descriptor form one
 * process-wide set shared by every caller.
 */
object FobosSingBoxLibboxAdapter {

    /**
     * These three flags are compile-time constants copied into factory and start results and into
     * the fallback snapshots; no branch in this object reads them to decide what to call.
     */
    const val COMMAND_SERVER_FACTORY_CANARY_ENABLED = true
    const val START_OR_RELOAD_CANARY_ENABLED = true
    const val RUNTIME_CONTROL_PLANE_ENABLED = true
    /**
     * Matched, ignoring case, by classifyStartOrReloadPath to label a persisted start reason as
     * the isolated no-live path.
     */
    const val OPEN_TUN_BLOCKED_LIVE_TRAFFIC_DISABLED = "openTun-blocked-live-traffic-disabled"
    /**
     * Within this object, the descriptive constants from here down are only written into
     * diagnosticSummary; NATIVE_LOAD_POLICY also goes into the message of a native load failure.
     */
    const val NATIVE_LOAD_POLICY = "lazy-load-libbox-native-smoke-before-command-server-factory"
    const val NATIVE_SMOKE_SEQUENCE = "Libbox.version->SetupOptions/setup->Libbox.checkConfig"
    const val STATUS = "preflight-adapter-runtime-control-plane-owner-switch-live-canary-enabled"
    const val NEXT_ACTION = "run-one-profile-vpnservice-owned-libbox-live-canary"
    const val PLATFORM_ENTRYPOINT = "PlatformInterface.openTun(TunOptions)"
    const val COMMAND_ENTRYPOINT = "CommandServer.startOrReloadService(configJson, OverrideOptions)"
    const val FACTORY_ENTRYPOINT = "Libbox.newCommandServer(CommandServerHandler, PlatformInterface)"

    /**
     * Both snapshot files live in this directory under noBackupFilesDir. Each write goes to a
     * sibling ".tmp" file first and is then renamed over the target.
     */
    private const val DIR_NAME = "fobos-diagnostics"
    private const val FILE_NAME = "singbox-libbox-command-server-factory.properties"
    private const val START_OR_RELOAD_FILE_NAME = "singbox-libbox-start-or-reload-canary.properties"
    /**
     * Written into each snapshot as the version property.
     */
    private const val SNAPSHOT_VERSION = 1
    /**
     * 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms. A snapshot older than this is reported as
     * stale, and so is one with no usable timestamp (age -1).
     */
    private const val SNAPSHOT_STALE_AFTER_MS = 6 * 60 * 60 * 1000L
    /**
     * Guards the three session fields below and every read and write of the two snapshot files, so
     * within this process a snapshot is never read while another thread is partway through
     * replacing it.
     */
    private val lock = Any()
    /**
     * Set together with vpnServiceOwnedTunPfd, under the lock, only when startVpnServiceOwnedLive
     * keeps a started server. stopVpnServiceOwnedLive clears both together, and
     * vpnServiceOwnedLiveActive reports whether this is non-null.
     */
    @Volatile private var vpnServiceOwnedCommandServer: Any? = null
    @Volatile private var vpnServiceOwnedTunPfd: ParcelFileDescriptor? = null
    /**
     * Holds the latest descriptor passed to onTunFdOpened while a start is running. When that
     * start finishes, it either moves the descriptor into vpnServiceOwnedTunPfd or closes it and
     * resets this to null.
     */
    @Volatile private var pendingTunPfd: ParcelFileDescriptor? = null

    /**
     * Holds one flag per reflected libbox class and entrypoint, plus the three readiness values
     * derived from them. It also carries the printable signatures of openTun and
     * startOrReloadService, which are "none" when a method was not found.
     */
    data class Status(
        val platformInterfaceClass: Boolean,
        val tunOptionsClass: Boolean,
        val commandServerClass: Boolean,
        val commandServerHandlerClass: Boolean,
        val overrideOptionsClass: Boolean,
        val libboxClass: Boolean,
        val openTunEntrypointAvailable: Boolean,
        val commandServerFactoryAvailable: Boolean,
        val commandServerEntrypointAvailable: Boolean,
        val overrideOptionsConstructorAvailable: Boolean,
        val platformProxyReady: Boolean,
        val commandServerStartReady: Boolean,
        val adapterPreflightReady: Boolean,
        val runtimeControlPlaneEnabled: Boolean,
        val openTunSignature: String,
        val commandServerSignature: String,
        val reason: String
    )

    /**
     * Outcome of one factory canary step or attempt; persistCommandServerFactoryResult writes each
     * field into the factory snapshot file.
     */
    data class CommandServerFactoryResult(
        val attempted: Boolean,
        val created: Boolean,
        val adapterReady: Boolean,
        val commandServerFactoryCanaryEnabled: Boolean,
        val startOrReloadCanaryEnabled: Boolean,
        val elapsedMs: Long,
        val reason: String
    )

    /**
     * Factory snapshot as read back from disk. ageMs and deepestStageAgeMs are -1 when the
     * matching timestamp is missing or not positive, and source is "none" when no file could be
     * read.
     */
    data class CommandServerFactorySnapshot(
        val source: String,
        val attempted: Boolean,
        val created: Boolean,
        val adapterReady: Boolean,
        val commandServerFactoryCanaryEnabled: Boolean,
        val startOrReloadCanaryEnabled: Boolean,
        val elapsedMs: Long,
        val ageMs: Long,
        val stale: Boolean,
        val reason: String,
        val deepestStageRank: Int,
        val deepestStageAgeMs: Long,
        val deepestStageReason: String
    )

    /**
     * Start snapshot as read back from disk. The fields mirror StartResult, plus the age,
     * staleness and source worked out when the file is read.
     */
    data class StartOrReloadCanarySnapshot(
        val source: String,
        val attempted: Boolean,
        val started: Boolean,
        val adapterReady: Boolean,
        val runtimeControlPlaneEnabled: Boolean,
        val startOrReloadCanaryEnabled: Boolean,
        val liveTrafficEnabled: Boolean,
        val openTunAttempted: Boolean,
        val openTunSucceeded: Boolean,
        val elapsedMs: Long,
        val ageMs: Long,
        val stale: Boolean,
        val reason: String
    ) {
        // Recomputed on every access from attempted, liveTrafficEnabled and reason, so it follows
        // the current classification rules; no path is stored in the file.
        val path: String
            get() = classifyStartOrReloadPath(attempted, liveTrafficEnabled, reason)
    }

    /**
     * Resolves the libbox types and methods without running any libbox code, then folds them into
     * readiness flags. Each canary, start and mark method calls this again, and the result is
     * never cached.
     */
    fun status(): Status {
        // loadClass passes initialize=false, so an absent class comes back as null and a present
        // one is not statically initialized here. Native loading is left to the canary and start
        // paths.
        val platformInterface = loadClass("io.nekohasekai.libbox.PlatformInterface")
        val tunOptions = loadClass("io.nekohasekai.libbox.TunOptions")
        val commandServer = loadClass("io.nekohasekai.libbox.CommandServer")
        val commandServerHandler = loadClass("io.nekohasekai.libbox.CommandServerHandler")
        val overrideOptions = loadClass("io.nekohasekai.libbox.OverrideOptions")
        val libbox = loadClass("io.nekohasekai.libbox.Libbox")

        // Each entrypoint lookup needs every class in its signature; when one of them is missing,
        // the entrypoint is null and no lookup is tried.
        val openTunEntrypoint = if (platformInterface == null || tunOptions == null) {
            null
        } else {
            findMethod(platformInterface, "openTun", tunOptions)
        }
        val commandServerEntrypoint = if (commandServer == null || overrideOptions == null) {
            null
        } else {
            findMethod(commandServer, "startOrReloadService", String::class.java, overrideOptions)
        }
        val commandServerFactoryEntrypoint = if (libbox == null || commandServerHandler == null || platformInterface == null) {
            null
        } else {
            findMethod(libbox, "newCommandServer", commandServerHandler, platformInterface)
        }

        // Class.constructors lists public constructors only, so this matches the public
        // no-argument constructor that newOverrideOptions later calls through getConstructor().
        val overrideOptionsConstructor = overrideOptions?.constructors?.firstOrNull {
            it.parameterTypes.isEmpty()
        }

        // The platform side counts as ready only if PlatformInterface resolves, is a Java
        // interface, and exposes openTun(TunOptions).
        val platformReady = platformInterface != null && platformInterface.isInterface && openTunEntrypoint != null
        // The command side needs startOrReloadService, Libbox.newCommandServer and the
        // OverrideOptions constructor; this value is reported as commandServerStartReady.
        val factoryReady = commandServerEntrypoint != null &&
            commandServerFactoryEntrypoint != null &&
            overrideOptionsConstructor != null
        // adapterPreflightReady needs both sides, and every canary and start method returns early
        // with attempted=false when it is false. Example: if OverrideOptions is missing,
        // factoryReady is false, so commandReady is false and the reason says to keep SagerNet
        // active.
        val commandReady = platformReady && factoryReady
        val reason = if (!commandReady) {
            "libbox adapter entrypoints are incomplete; keep SagerNet active"
        } else {
            "libbox adapter entrypoints are visible and runtimeControlPlane is enabled; owner-switch live canary is gated by hidden one-profile policy"
        }

        return Status(
            platformInterfaceClass = platformInterface != null,
            tunOptionsClass = tunOptions != null,
            commandServerClass = commandServer != null,
            commandServerHandlerClass = commandServerHandler != null,
            overrideOptionsClass = overrideOptions != null,
            libboxClass = libbox != null,
            openTunEntrypointAvailable = openTunEntrypoint != null,
            commandServerFactoryAvailable = commandServerFactoryEntrypoint != null,
            commandServerEntrypointAvailable = commandServerEntrypoint != null,
            overrideOptionsConstructorAvailable = overrideOptionsConstructor != null,
            platformProxyReady = platformReady,
            commandServerStartReady = factoryReady,
            adapterPreflightReady = commandReady,
            runtimeControlPlaneEnabled = RUNTIME_CONTROL_PLANE_ENABLED,
            openTunSignature = openTunEntrypoint.signature(),
            commandServerSignature = commandServerEntrypoint.signature(),
            reason = reason
        )
    }

    /**
     * Smoke test of the libbox factory: loads the native library, calls Libbox.version,
     * Libbox.setup and Libbox.checkConfig, then creates a CommandServer and closes it at once
     * without calling startOrReloadService. A stage record is persisted before and after each
     * step, so if the process dies inside a native call, the snapshot's deepest stage names the
     * step that was running. tunFdProvider only reaches the platform interface; no service is
     * started here.
     */
    fun commandServerFactoryCanaryPreflight(
        configJson: String,
        tunFdProvider: () -> FileDescriptor
    ): CommandServerFactoryResult {
        // When status() reports missing entrypoints, nothing is loaded or invoked; a not-attempted
        // result with elapsedMs 0 is persisted and returned.
        val current = status()
        if (!current.adapterPreflightReady) {
            return CommandServerFactoryResult(
                attempted = false,
                created = false,
                adapterReady = false,
                commandServerFactoryCanaryEnabled = COMMAND_SERVER_FACTORY_CANARY_ENABLED,
                startOrReloadCanaryEnabled = START_OR_RELOAD_CANARY_ENABLED,
                elapsedMs = 0L,
                reason = "adapter-preflight-not-ready"
            ).also { persistCommandServerFactoryResult(it) }
        }

        // Monotonic start time in nanoseconds; every stage record and the final result measure
        // elapsedMs from it.
        val started = System.nanoTime()
        // runCatching catches any Throwable, including the wrapped native load failure and
        // InvocationTargetException from reflective calls. The failure branch reports
        // attempted=true, created=false and the root cause's simple class name and message. That
        // reason has no stage rank, so the persisted deepest stage still names the last stage
        // written. For example, it stays at rank 48 "before-libbox-check-config" when checkConfig
        // throws.
        return runCatching {
            persistCommandServerFactoryStage("before-proxy-create", configJson, started)
            // The handler and platform interface objects are built before the native library is
            // loaded; the stage record written just above marks that point.
            val commandServerHandler = newCommandServerHandler()
            val platformInterface = newPlatformInterface(tunFdProvider)
            persistCommandServerFactoryStage("before-native-load", configJson, started)
            // The native library is loaded before Libbox is statically initialized below. A
            // failure is rethrown as IllegalStateException and ends the attempt.
            ensureLibboxNativeLoaded()
            persistCommandServerFactoryStage("after-native-load-before-class-init", configJson, started)
            val libbox = loadClass("io.nekohasekai.libbox.Libbox")
                ?: error("Libbox class not found")
            val commandServerHandlerClass = loadClass("io.nekohasekai.libbox.CommandServerHandler")
                ?: error("CommandServerHandler class not found")
            val platformInterfaceClass = loadClass("io.nekohasekai.libbox.PlatformInterface")
                ?: error("PlatformInterface class not found")
            // Unlike loadClass, this passes initialize=true, so Libbox's static initializer runs
            // here, after the native library is in place.
            Class.forName("io.nekohasekai.libbox.Libbox", true, app.classLoader)
            persistCommandServerFactoryStage("after-class-init-before-factory-lookup", configJson, started)
            val libboxVersionMethod = findMethod(libbox, "version")
                ?: error("Libbox.version not found")
            persistCommandServerFactoryStage("before-libbox-version", configJson, started)
            // Libbox.version is static, so invoke gets a null receiver. A null or blank result is
            // recorded as "unknown" in the stage extra.
            val libboxVersion = libboxVersionMethod.invoke(null)?.toString().orEmpty()
            persistCommandServerFactoryStage(
                "after-libbox-version",
                configJson,
                started,
                extra = " version=${sanitizeForOneLine(libboxVersion.ifBlank { "unknown" })}"
            )
            // Uses the same setup options as ensureLibboxSetup, but writes its own stage records
            // between the steps.
            setupLibboxForCanary(libbox, configJson, started)
            val checkConfigMethod = findMethod(libbox, "checkConfig", String::class.java)
                ?: error("Libbox.checkConfig not found")
            persistCommandServerFactoryStage("before-libbox-check-config", configJson, started)
            // An exception thrown by checkConfig goes to the failure branch before any
            // CommandServer is created.
            checkConfigMethod.invoke(null, configJson)
            persistCommandServerFactoryStage("after-libbox-check-config", configJson, started)
            val factory = findMethod(libbox, "newCommandServer", commandServerHandlerClass, platformInterfaceClass)
                ?: error("Libbox.newCommandServer not found")
            persistCommandServerFactoryStage("after-factory-lookup-before-invoke", configJson, started)
            // Static factory; the handler and platform interface built at the start are its two
            // arguments.
            val commandServer = factory.invoke(null, commandServerHandler, platformInterface)
            persistCommandServerFactoryStage(
                "after-factory-invoke-before-close",
                configJson,
                started,
                extra = " created=${commandServer != null}"
            )
            // The server is closed right after creation in every case. closeCommandServer ignores
            // a null server and logs close errors instead of throwing.
            closeCommandServer(commandServer)
            persistCommandServerFactoryStage("after-close", configJson, started, extra = " created=${commandServer != null}")
            // created reports whether the factory returned an object, even though that object is
            // already closed. A null return is an ordinary result, not a failure.
            CommandServerFactoryResult(
                attempted = true,
                created = commandServer != null,
                adapterReady = true,
                commandServerFactoryCanaryEnabled = COMMAND_SERVER_FACTORY_CANARY_ENABLED,
                startOrReloadCanaryEnabled = START_OR_RELOAD_CANARY_ENABLED,
                elapsedMs = elapsedMs(started),
                reason = if (commandServer != null) {
                    "command-server-created-and-closed-without-startOrReloadService"
                } else {
                    "command-server-factory-returned-null"
                }
            )
        }.getOrElse { error ->
            CommandServerFactoryResult(
                attempted = true,
                created = false,
                adapterReady = true,
                commandServerFactoryCanaryEnabled = COMMAND_SERVER_FACTORY_CANARY_ENABLED,
                startOrReloadCanaryEnabled = START_OR_RELOAD_CANARY_ENABLED,
                elapsedMs = elapsedMs(started),
                reason = error.rootCause().let { "${it.javaClass.simpleName}: ${it.message.orEmpty()}" }
            )
        }.also { result ->
            persistCommandServerFactoryResult(result)
        }
    }

    /**
     * Creates a CommandServer and calls startOrReloadService with configJson and default
     * OverrideOptions. It then always closes the server and any TUN descriptor libbox opened, so
     * nothing is kept. started reflects whether openTun succeeded through the provider, not
     * whether anything stays running afterwards.
     */
    fun startOrReloadServicePreflight(
        configJson: String,
        tunFdProvider: () -> FileDescriptor,
    ): StartResult {
        // Taken before status(), so elapsedMs also counts the reflective readiness check.
        val started = System.nanoTime()
        val current = status()
        // Not-ready results are persisted too, so the start snapshot shows the outcome of the last
        // call.
        if (!current.adapterPreflightReady) {
            return StartResult(
                attempted = false,
                started = false,
                adapterReady = false,
                runtimeControlPlaneEnabled = true,
                startOrReloadCanaryEnabled = true,
                liveTrafficEnabled = true,
                openTunAttempted = false,
                openTunSucceeded = false,
                elapsedMs = elapsedMs(started),
                reason = "adapter-preflight-not-ready"
            ).also { persistStartOrReloadResult(it) }
        }

        // Passed into the platform interface so the result can tell whether openTun was called and
        // whether it succeeded. Its fields are read after startOrReloadService returns or throws.
        val openTunState = FobosLibboxOpenTunState()
        // Declared outside runCatching so the also block can close the server whether the start
        // succeeded or threw.
        var commandServer: Any? = null
        return runCatching {
            val commandServerHandler = newCommandServerHandler()
            val platformInterface = newPlatformInterface(tunFdProvider, openTunState)
            // createCommandServer loads the native library, runs Libbox.setup and calls the
            // factory. A null return is turned into an error so it goes through the failure
            // branch.
            commandServer = createCommandServer(commandServerHandler, platformInterface)
                ?: error("Libbox.newCommandServer returned null")
            // The !! holds because the elvis above has already thrown on null.
            invokeStartOrReloadService(commandServer!!, configJson, newOverrideOptions())
            // Example: if startOrReloadService returns after openTun was called and failed,
            // started is false and the reason carries openTunState.reason.
            StartResult(
                attempted = true,
                started = openTunState.succeeded,
                adapterReady = true,
                runtimeControlPlaneEnabled = true,
                startOrReloadCanaryEnabled = true,
                liveTrafficEnabled = true,
                openTunAttempted = openTunState.attempted,
                openTunSucceeded = openTunState.succeeded,
                elapsedMs = elapsedMs(started),
                reason = if (openTunState.succeeded) {
                    "startOrReloadService-called-with-android-openTun-provider"
                } else if (openTunState.attempted) {
                    "startOrReloadService-openTun-returned-without-success reason=${openTunState.reason}"
                } else {
                    "startOrReloadService-returned-without-openTun"
                }
            )
        }.getOrElse { error ->
            val root = error.rootCause()
            // A start that threw still reports what openTunState recorded, so a failure after a
            // successful openTun shows openTunSucceeded=true with started=false.
            StartResult(
                attempted = true,
                started = false,
                adapterReady = true,
                runtimeControlPlaneEnabled = true,
                startOrReloadCanaryEnabled = true,
                liveTrafficEnabled = true,
                openTunAttempted = openTunState.attempted,
                openTunSucceeded = openTunState.succeeded,
                elapsedMs = elapsedMs(started),
                reason = "${root.javaClass.simpleName}: ${root.message.orEmpty()} openTun=${openTunState.reason}"
            )
        }.also { result ->
            closeCommandServer(commandServer)
            // Runs after the server is closed. The descriptor delivered through onTunFdOpened is
            // closed and cleared, because this preflight never hands it on.
            synchronized(lock) {
                try {
                    pendingTunPfd?.close()
                } catch (_: Throwable) {
                }
                pendingTunPfd = null
            }
            persistStartOrReloadResult(result)
        }
    }

    /**
     * Unlike [startOrReloadServicePreflight], this keeps the CommandServer alive only when
     * libbox opened TUN through the provider and the start was not cancelled.
     */
    fun startVpnServiceOwnedLive(
        configJson: String,
        tunFdProvider: () -> FileDescriptor,
        cancelled: () -> Boolean = { false },
    ): StartResult {
        // Taken before the previous session is stopped, so elapsedMs includes that teardown.
        val started = System.nanoTime()
        // Any previously kept server and descriptor are released first, even if this start then
        // fails the readiness check or is cancelled.
        stopVpnServiceOwnedLive("replace-existing-owner-switch-session")
        val current = status()
        // Same readiness gate as the preflight. The reason carries the owner-switch prefix, so
        // classifyStartOrReloadPath labels it as the live path.
        if (!current.adapterPreflightReady) {
            return StartResult(
                attempted = false,
                started = false,
                adapterReady = false,
                runtimeControlPlaneEnabled = true,
                startOrReloadCanaryEnabled = true,
                liveTrafficEnabled = true,
                openTunAttempted = false,
                openTunSucceeded = false,
                elapsedMs = elapsedMs(started),
                reason = "vpnservice-owner-switch-adapter-preflight-not-ready"
            ).also { persistStartOrReloadResult(it) }
        }

        val openTunState = FobosLibboxOpenTunState()
        var commandServer: Any? = null
        // Set only after the server and descriptor have been moved into the kept fields; the also
        // block reads it to decide whether to close the server.
        var retainForVpnService = false
        return runCatching {
            // Checked before any native work, so a caller that has already given up skips creating
            // a server. error() sends this case to the failure branch.
            if (cancelled()) error("vpnservice-owner-switch-start-cancelled-before-call")
            commandServer = createCommandServer(newCommandServerHandler(), newPlatformInterface(tunFdProvider, openTunState))
                ?: error("Libbox.newCommandServer returned null")
            // After this reflective call returns, openTunState and pendingTunPfd decide whether
            // the session is kept.
            invokeStartOrReloadService(commandServer!!, configJson, newOverrideOptions())
            // cancelled() is asked again after the call returns. If the caller gave up meanwhile,
            // even a successful openTun is not kept, and the server and descriptor are closed
            // below.
            val timedOut = cancelled()
            if (openTunState.succeeded && !timedOut) {
                // Promotion happens under the lock. The server becomes the kept one, the earlier
                // kept descriptor is closed, and pendingTunPfd is moved across and cleared so the
                // cleanup in also cannot close it.
                synchronized(lock) {
                    vpnServiceOwnedCommandServer = commandServer
                    try { vpnServiceOwnedTunPfd?.close() } catch (_: Throwable) {}
                    vpnServiceOwnedTunPfd = pendingTunPfd
                    pendingTunPfd = null
                }
                retainForVpnService = true
            }
            // Example: if openTun succeeded and cancelled() stays false, started=true and the
            // session stays alive. If cancelled() turned true after the call, started=false with
            // the timeout reason, even though openTunSucceeded=true.
            StartResult(
                attempted = true,
                started = openTunState.succeeded && !timedOut,
                adapterReady = true,
                runtimeControlPlaneEnabled = true,
                startOrReloadCanaryEnabled = true,
                liveTrafficEnabled = true,
                openTunAttempted = openTunState.attempted,
                openTunSucceeded = openTunState.succeeded,
                elapsedMs = elapsedMs(started),
                reason = when {
                    // The order of the branches matters. A success that was cancelled falls to the
                    // timedOut branch, and a failed openTun is reported only when no cancellation
                    // was seen.
                    openTunState.succeeded && !timedOut ->
                        "vpnservice-owner-switch-started-libbox-with-android-openTun-provider"
                    timedOut ->
                        "vpnservice-owner-switch-start-cancelled-after-timeout openTun=${openTunState.reason}"
                    openTunState.attempted ->
                        "vpnservice-owner-switch-openTun-returned-without-success reason=${openTunState.reason}"
                    else -> "vpnservice-owner-switch-startOrReload-returned-without-openTun"
                }
            )
        }.getOrElse { error ->
            val root = error.rootCause()
            // cancelled() is queried again here, so an exception raised after the caller gave up
            // is labelled as a cancellation, with the exception text appended.
            StartResult(
                attempted = true,
                started = false,
                adapterReady = true,
                runtimeControlPlaneEnabled = true,
                startOrReloadCanaryEnabled = true,
                liveTrafficEnabled = true,
                openTunAttempted = openTunState.attempted,
                openTunSucceeded = openTunState.succeeded,
                elapsedMs = elapsedMs(started),
                reason = if (cancelled()) {
                    "vpnservice-owner-switch-start-cancelled-after-timeout ${root.javaClass.simpleName}: " +
                        "${root.message.orEmpty()} openTun=${openTunState.reason}"
                } else {
                    "vpnservice-owner-switch ${root.javaClass.simpleName}: " +
                        "${root.message.orEmpty()} openTun=${openTunState.reason}"
                }
            )
        }.also { result ->
            if (!retainForVpnService) closeCommandServer(commandServer)
            // For a kept session pendingTunPfd is already null, so this only closes descriptors
            // from a start that was not kept.
            synchronized(lock) {
                try { pendingTunPfd?.close() } catch (_: Throwable) {}
                pendingTunPfd = null
            }
            persistStartOrReloadResult(result)
        }
    }

    /**
     * Releases the kept session, if there is one. With nothing kept, it closes nothing and
     * persists nothing.
     */
    fun stopVpnServiceOwnedLive(reason: String) {
        // Both fields are read and nulled in one locked step, so two concurrent stops cannot both
        // obtain the same objects. Closing happens after the lock is released.
        val (serverToStop, pfdToStop) = synchronized(lock) {
            (vpnServiceOwnedCommandServer to vpnServiceOwnedTunPfd)
                .also { vpnServiceOwnedCommandServer = null; vpnServiceOwnedTunPfd = null }
        }
        // The descriptor is closed before the server; errors while closing it are ignored.
        try { pfdToStop?.close() } catch (_: Throwable) {}
        if (serverToStop != null) {
            closeCommandServer(serverToStop)
            // The stop is recorded as attempted and openTun-succeeded with started=false. Its
            // reason contains "vpnservice-owner-switch", so it is classified as the live path.
            val current = status()
            persistStartOrReloadResult(StartResult(
                attempted = true,
                started = false,
                adapterReady = current.adapterPreflightReady,
                runtimeControlPlaneEnabled = true,
                startOrReloadCanaryEnabled = true,
                liveTrafficEnabled = true,
                openTunAttempted = true,
                openTunSucceeded = true,
                elapsedMs = 0L,
                reason = "vpnservice-owner-switch-stopped reason=$reason"
            ))
        }
    }

    /**
     * True between a kept start and the next stop or replacing start.
     */
    fun vpnServiceOwnedLiveActive(): Boolean =
        synchronized(lock) { vpnServiceOwnedCommandServer != null }

    /**
     * Reads the factory snapshot under the lock. A missing file or any read or parse exception
     * yields null, which is replaced by a "none" snapshot whose adapterReady comes from a fresh
     * status() outside the lock.
     */
    fun commandServerFactorySnapshot(): CommandServerFactorySnapshot {
        return synchronized(lock) {
            runCatching {
                // return@synchronized null leaves the whole synchronized block with null and skips
                // the parsing.
                val properties = readSnapshotProperties() ?: return@synchronized null
                val updatedAtWallMs = properties.getProperty("updatedAtWallMs")?.toLongOrNull() ?: 0L
                // Example: written at wall time 1,000,000 and read at 1,030,000 gives 30,000 ms,
                // well under the stale limit. A clock set back gives 0, and a missing timestamp
                // gives -1.
                val ageMs = if (updatedAtWallMs > 0L) (System.currentTimeMillis() - updatedAtWallMs).coerceAtLeast(0L) else -1L
                // toBooleanStrictOrNull accepts only the exact text "true" or "false"; anything
                // else falls back to the default after the elvis.
                val attempted = properties.getProperty("attempted")?.toBooleanStrictOrNull() ?: false
                val created = properties.getProperty("created")?.toBooleanStrictOrNull() ?: false
                val adapterReady = properties.getProperty("adapterReady")?.toBooleanStrictOrNull() ?: false
                // The outcome flags default to false, but the two canary-enabled flags default to
                // true when absent.
                val commandServerFactoryCanaryEnabled = properties.getProperty("commandServerFactoryCanaryEnabled")?.toBooleanStrictOrNull() ?: true
                val startOrReloadCanaryEnabled = properties.getProperty("startOrReloadCanaryEnabled")?.toBooleanStrictOrNull() ?: true
                val elapsedMs = properties.getProperty("elapsedMs")?.toLongOrNull() ?: 0L
                val stale = ageMs < 0L || ageMs > SNAPSHOT_STALE_AFTER_MS
                // A missing or blank reason reads back as "none".
                val reason = properties.getProperty("reason").orEmpty().ifBlank { "none" }
                val deepestStageRank = properties.getProperty("deepestStageRank")?.toIntOrNull() ?: 0
                // A stored 0, which the writer uses when the deepest stage never had a timestamp,
                // is treated as missing and gives an age of -1.
                val deepestStageUpdatedAtWallMs = properties.getProperty("deepestStageUpdatedAtWallMs")?.toLongOrNull()?.takeIf { it > 0L }
                val deepestStageAgeMs = if (deepestStageUpdatedAtWallMs != null) {
                    (System.currentTimeMillis() - deepestStageUpdatedAtWallMs).coerceAtLeast(0L)
                } else {
                    -1L
                }
                val deepestStageReason = properties.getProperty("deepestStageReason").orEmpty().ifBlank { "none" }
                CommandServerFactorySnapshot(
                    source = "persisted",
                    attempted = attempted,
                    created = created,
                    adapterReady = adapterReady,
                    commandServerFactoryCanaryEnabled = commandServerFactoryCanaryEnabled,
                    startOrReloadCanaryEnabled = startOrReloadCanaryEnabled,
                    elapsedMs = elapsedMs,
                    ageMs = ageMs,
                    stale = stale,
                    reason = reason,
                    deepestStageRank = deepestStageRank,
                    deepestStageAgeMs = deepestStageAgeMs,
                    deepestStageReason = deepestStageReason
                )
            }.getOrNull()
        } ?: CommandServerFactorySnapshot(
            source = "none",
            attempted = false,
            created = false,
            adapterReady = status().adapterPreflightReady,
            commandServerFactoryCanaryEnabled = COMMAND_SERVER_FACTORY_CANARY_ENABLED,
            startOrReloadCanaryEnabled = START_OR_RELOAD_CANARY_ENABLED,
            elapsedMs = 0L,
            ageMs = -1L,
            stale = true,
            reason = "command-server-factory-not-attempted",
            deepestStageRank = 0,
            deepestStageAgeMs = -1L,
            deepestStageReason = "none"
        )
    }

    /**
     * Deleting the file makes the next read fall back to the "none" snapshot and restarts
     * deepest-stage tracking for later writes. A failed delete is ignored.
     */
    fun clearCommandServerFactorySnapshot() {
        synchronized(lock) {
            runCatching {
                snapshotFile().delete()
            }
        }
    }

    /**
     * Uses the same reading rules as the factory snapshot, without the deepest-stage fields.
     */
    fun startOrReloadCanarySnapshot(): StartOrReloadCanarySnapshot {
        return synchronized(lock) {
            runCatching {
                val properties = readStartOrReloadSnapshotProperties() ?: return@synchronized null
                val updatedAtWallMs = properties.getProperty("updatedAtWallMs")?.toLongOrNull() ?: 0L
                val ageMs = if (updatedAtWallMs > 0L) (System.currentTimeMillis() - updatedAtWallMs).coerceAtLeast(0L) else -1L
                val attempted = properties.getProperty("attempted")?.toBooleanStrictOrNull() ?: false
                val started = properties.getProperty("started")?.toBooleanStrictOrNull() ?: false
                val adapterReady = properties.getProperty("adapterReady")?.toBooleanStrictOrNull() ?: false
                val runtimeControlPlaneEnabled = properties.getProperty("runtimeControlPlaneEnabled")?.toBooleanStrictOrNull() ?: true
                val startOrReloadCanaryEnabled = properties.getProperty("startOrReloadCanaryEnabled")?.toBooleanStrictOrNull() ?: true
                // liveTrafficEnabled defaults to true, like the enabled flags, so only a stored
                // "false" can lead classifyStartOrReloadPath into its attempted-without-live
                // branch.
                val liveTrafficEnabled = properties.getProperty("liveTrafficEnabled")?.toBooleanStrictOrNull() ?: true
                val openTunAttempted = properties.getProperty("openTunAttempted")?.toBooleanStrictOrNull() ?: false
                val openTunSucceeded = properties.getProperty("openTunSucceeded")?.toBooleanStrictOrNull() ?: false
                val elapsedMs = properties.getProperty("elapsedMs")?.toLongOrNull() ?: 0L
                val stale = ageMs < 0L || ageMs > SNAPSHOT_STALE_AFTER_MS
                val reason = properties.getProperty("reason").orEmpty().ifBlank { "none" }
                StartOrReloadCanarySnapshot(
                    source = "persisted",
                    attempted = attempted,
                    started = started,
                    adapterReady = adapterReady,
                    runtimeControlPlaneEnabled = runtimeControlPlaneEnabled,
                    startOrReloadCanaryEnabled = startOrReloadCanaryEnabled,
                    liveTrafficEnabled = liveTrafficEnabled,
                    openTunAttempted = openTunAttempted,
                    openTunSucceeded = openTunSucceeded,
                    elapsedMs = elapsedMs,
                    ageMs = ageMs,
                    stale = stale,
                    reason = reason
                )
            }.getOrNull()
        } ?: StartOrReloadCanarySnapshot(
            source = "none",
            attempted = false,
            started = false,
            adapterReady = status().adapterPreflightReady,
            runtimeControlPlaneEnabled = true,
            startOrReloadCanaryEnabled = true,
            liveTrafficEnabled = true,
            openTunAttempted = false,
            openTunSucceeded = false,
            elapsedMs = 0L,
            ageMs = -1L,
            stale = true,
            reason = "startOrReloadService-canary-not-attempted"
        )
    }

    /**
     * Deleting the start snapshot makes the next read return the "none" fallback with reason
     * "startOrReloadService-canary-not-attempted".
     */
    fun clearStartOrReloadCanarySnapshot() {
        synchronized(lock) {
            runCatching {
                startOrReloadSnapshotFile().delete()
            }
        }
    }

    /**
     * Writes an attempted-but-not-started record with the given reason. If the process dies during
     * the attempt, that record remains the last one on disk.
     */
    fun markStartOrReloadCanaryAttemptStarted(reason: String): StartOrReloadCanarySnapshot {
        val current = status()
        persistStartOrReloadResult(
            StartResult(
                attempted = true,
                started = false,
                adapterReady = current.adapterPreflightReady,
                runtimeControlPlaneEnabled = RUNTIME_CONTROL_PLANE_ENABLED,
                startOrReloadCanaryEnabled = START_OR_RELOAD_CANARY_ENABLED,
                liveTrafficEnabled = true,
                openTunAttempted = false,
                openTunSucceeded = false,
                elapsedMs = 0L,
                reason = reason
            )
        )
        // Returned from the file rather than from the StartResult, so the caller sees age,
        // staleness and path. If the write failed, the caller sees the previous snapshot or the
        // "none" fallback.
        return startOrReloadCanarySnapshot()
    }

    /**
     * Writes the in-flight marker for an owner-switch start; its reason contains
     * "vpnservice-owner-switch", so the path reads as the live path.
     */
    fun markVpnServiceOwnedLiveStartInFlight(
        profileId: Long,
        timeoutMs: Long
    ): StartOrReloadCanarySnapshot =
        markStartOrReloadCanaryAttemptStarted(
            "vpnservice-owner-switch-startOrReload-in-flight profileId=$profileId timeoutMs=$timeoutMs"
        )

    /**
     * Records that the caller gave up on an owner-switch start. elapsedMs is set to the configured
     * timeout, not a measured time.
     */
    fun markVpnServiceOwnedLiveStartTimedOut(
        profileId: Long,
        timeoutMs: Long
    ): StartOrReloadCanarySnapshot {
        val current = status()
        persistStartOrReloadResult(
            StartResult(
                attempted = true,
                started = false,
                adapterReady = current.adapterPreflightReady,
                runtimeControlPlaneEnabled = RUNTIME_CONTROL_PLANE_ENABLED,
                startOrReloadCanaryEnabled = START_OR_RELOAD_CANARY_ENABLED,
                liveTrafficEnabled = true,
                openTunAttempted = false,
                openTunSucceeded = false,
                elapsedMs = timeoutMs,
                reason = "vpnservice-owner-switch-start-timeout-fallback-to-sagernet profileId=$profileId timeoutMs=$timeoutMs"
            )
        )
        return startOrReloadCanarySnapshot()
    }

    /**
     * The caller's reason is flattened to one line before it is embedded.
     * classifyStartOrReloadPath matches the "live-start-skipped" text and reports the skipped path
     * even though attempted is false.
     */
    fun markVpnServiceOwnedLiveStartSkipped(profileId: Long, reason: String): StartOrReloadCanarySnapshot {
        val current = status()
        persistStartOrReloadResult(
            StartResult(
                attempted = false,
                started = false,
                adapterReady = current.adapterPreflightReady,
                runtimeControlPlaneEnabled = RUNTIME_CONTROL_PLANE_ENABLED,
                startOrReloadCanaryEnabled = START_OR_RELOAD_CANARY_ENABLED,
                liveTrafficEnabled = true,
                openTunAttempted = false,
                openTunSucceeded = false,
                elapsedMs = 0L,
                reason = "vpnservice-owner-switch-live-start-skipped profileId=$profileId reason=${sanitizeForOneLine(reason)}"
            )
        )
        return startOrReloadCanarySnapshot()
    }

    /**
     * Persists a not-attempted factory record. Unless the reason contains one of the stage texts
     * it has no rank, so the deepest stage from earlier attempts stays as it was.
     */
    fun markCommandServerFactorySkipped(reason: String): CommandServerFactorySnapshot {
        val current = status()
        persistCommandServerFactoryResult(
            CommandServerFactoryResult(
                attempted = false,
                created = false,
                adapterReady = current.adapterPreflightReady,
                commandServerFactoryCanaryEnabled = COMMAND_SERVER_FACTORY_CANARY_ENABLED,
                startOrReloadCanaryEnabled = START_OR_RELOAD_CANARY_ENABLED,
                elapsedMs = 0L,
                reason = reason
            )
        )
        return commandServerFactorySnapshot()
    }

    /**
     * Marker written before a factory attempt. Like the skip marker, it leaves the deepest stage
     * untouched unless its reason contains a stage text.
     */
    fun markCommandServerFactoryAttemptStarted(reason: String): CommandServerFactorySnapshot {
        val current = status()
        persistCommandServerFactoryResult(
            CommandServerFactoryResult(
                attempted = true,
                created = false,
                adapterReady = current.adapterPreflightReady,
                commandServerFactoryCanaryEnabled = COMMAND_SERVER_FACTORY_CANARY_ENABLED,
                startOrReloadCanaryEnabled = START_OR_RELOAD_CANARY_ENABLED,
                elapsedMs = 0L,
                reason = reason
            )
        )
        return commandServerFactorySnapshot()
    }

    /**
     * Builds one space-separated key=value line from status, both snapshots and the session flag.
     * A caller can pass a Status it already holds to avoid repeating the reflective lookups.
     * Free-text values go through sanitizeForOneLine so embedded line breaks cannot split the
     * line.
     */
    fun diagnosticSummary(current: Status = status()): String {
        val factorySnapshot = commandServerFactorySnapshot()
        val startSnapshot = startOrReloadCanarySnapshot()
        return "singBoxLibboxAdapter " +
            "status=$STATUS " +
            "platformEntrypoint=$PLATFORM_ENTRYPOINT " +
            "commandEntrypoint=$COMMAND_ENTRYPOINT " +
            "factoryEntrypoint=$FACTORY_ENTRYPOINT " +
            "platformClass=${current.platformInterfaceClass} " +
            "tunOptionsClass=${current.tunOptionsClass} " +
            "commandServerClass=${current.commandServerClass} " +
            "commandServerHandlerClass=${current.commandServerHandlerClass} " +
            "overrideOptionsClass=${current.overrideOptionsClass} " +
            "libboxClass=${current.libboxClass} " +
            "openTunEntrypointAvailable=${current.openTunEntrypointAvailable} " +
            "commandServerFactoryAvailable=${current.commandServerFactoryAvailable} " +
            "commandServerEntrypointAvailable=${current.commandServerEntrypointAvailable} " +
            "overrideOptionsConstructorAvailable=${current.overrideOptionsConstructorAvailable} " +
            "platformProxyReady=${current.platformProxyReady} " +
            "commandServerStartReady=${current.commandServerStartReady} " +
            "adapterPreflightReady=${current.adapterPreflightReady} " +
            "runtimeControlPlane=${current.runtimeControlPlaneEnabled} " +
            "nativeLoadPolicy=$NATIVE_LOAD_POLICY " +
            "nativeSmokeSequence=$NATIVE_SMOKE_SEQUENCE " +
            "vpnServiceOwnedLiveActive=${vpnServiceOwnedLiveActive()} " +
            "commandServerFactoryCanaryEnabled=$COMMAND_SERVER_FACTORY_CANARY_ENABLED " +
            "startOrReloadCanaryEnabled=$START_OR_RELOAD_CANARY_ENABLED " +
            "commandServerFactoryLastSource=${factorySnapshot.source} " +
            "commandServerFactoryLastAttempted=${factorySnapshot.attempted} " +
            "commandServerFactoryLastCreated=${factorySnapshot.created} " +
            "commandServerFactoryLastElapsedMs=${factorySnapshot.elapsedMs} " +
            "commandServerFactoryLastAgeMs=${factorySnapshot.ageMs} " +
            "commandServerFactoryLastStale=${factorySnapshot.stale} " +
            "commandServerFactoryLastReason=${sanitizeForOneLine(factorySnapshot.reason)} " +
            "commandServerFactoryDeepestRank=${factorySnapshot.deepestStageRank} " +
            "commandServerFactoryDeepestAgeMs=${factorySnapshot.deepestStageAgeMs} " +
            "commandServerFactoryDeepestReason=${sanitizeForOneLine(factorySnapshot.deepestStageReason)} " +
            "startOrReloadLastSource=${startSnapshot.source} " +
            "startOrReloadLastAttempted=${startSnapshot.attempted} " +
            "startOrReloadLastStarted=${startSnapshot.started} " +
            "startOrReloadLastOpenTunAttempted=${startSnapshot.openTunAttempted} " +
            "startOrReloadLastOpenTunSucceeded=${startSnapshot.openTunSucceeded} " +
            "startOrReloadLastElapsedMs=${startSnapshot.elapsedMs} " +
            "startOrReloadLastAgeMs=${startSnapshot.ageMs} " +
            "startOrReloadLastStale=${startSnapshot.stale} " +
            "startOrReloadLastPath=${startSnapshot.path} " +
            "startOrReloadLastReason=${sanitizeForOneLine(startSnapshot.reason)} " +
            "openTunSignature=${sanitizeForOneLine(current.openTunSignature)} " +
            "commandServerSignature=${sanitizeForOneLine(current.commandServerSignature)} " +
            "nextAction=$NEXT_ACTION " +
            "reason=${sanitizeForOneLine(current.reason)}"
    }

    /**
     * Labels a persisted start record by matching substrings of its reason; the first match wins.
     * Example: "vpnservice-owner-switch-live-start-skipped profileId=3 …" also contains
     * "vpnservice-owner-switch", so the skipped check must come first.
     * "startOrReloadService-returned-without-openTun" with attempted=true and
     * liveTrafficEnabled=true falls through to "generic-startOrReload-canary".
     */
    private fun classifyStartOrReloadPath(
        attempted: Boolean,
        liveTrafficEnabled: Boolean,
        reason: String
    ): String {
        return when {
            reason.contains("vpnservice-owner-switch-live-start-skipped", ignoreCase = true) ->
                "vpnservice-owner-switch-skipped-before-live-start"
            reason.contains("vpnservice-owner-switch", ignoreCase = true) ->
                "vpnservice-owner-switch-live-path"
            // Three different tests lead to the same isolated label: either reason marker, or an
            // attempt recorded with live traffic off.
            reason.contains("isolated-explicit-startOrReload-canary", ignoreCase = true) ->
                "isolated-no-live-startOrReload-canary"
            reason.contains(OPEN_TUN_BLOCKED_LIVE_TRAFFIC_DISABLED, ignoreCase = true) ->
                "isolated-no-live-startOrReload-canary"
            attempted && !liveTrafficEnabled ->
                "isolated-no-live-startOrReload-canary"
            // Reached only when no reason marker matched, so an unattempted record whose reason
            // names the owner switch is still labelled by that reason.
            !attempted -> "not-attempted"
            else -> "generic-startOrReload-canary"
        }
    }

    /**
     * Outcome of a start, stop or marker. persistStartOrReloadResult writes every field, and
     * readers rebuild a StartOrReloadCanarySnapshot from it.
     */
    data class StartResult(
        val attempted: Boolean,
        val started: Boolean,
        val adapterReady: Boolean,
        val runtimeControlPlaneEnabled: Boolean,
        val startOrReloadCanaryEnabled: Boolean,
        val liveTrafficEnabled: Boolean,
        val openTunAttempted: Boolean,
        val openTunSucceeded: Boolean,
        val elapsedMs: Long,
        val reason: String
    )

    /**
     * Shared by both start paths. It resolves the classes, loads the native library, initializes
     * Libbox, runs setup through ensureLibboxSetup and invokes the static factory. It may return
     * null, which callers turn into an error.
     */
    private fun createCommandServer(
        commandServerHandler: Any,
        platformInterface: Any,
    ): Any? {
        val libbox = loadClass("io.nekohasekai.libbox.Libbox")
            ?: error("Libbox class not found")
        val commandServerHandlerClass = loadClass("io.nekohasekai.libbox.CommandServerHandler")
            ?: error("CommandServerHandler class not found")
        val platformInterfaceClass = loadClass("io.nekohasekai.libbox.PlatformInterface")
            ?: error("PlatformInterface class not found")
        ensureLibboxNativeLoaded()
        /**
         * initialize=true runs Libbox's static initializer now that the native library is loaded.
         */
        Class.forName("io.nekohasekai.libbox.Libbox", true, app.classLoader)
        /**
         * Libbox.setup runs before every factory call on these paths, with no check for an earlier
         * setup.
         */
        ensureLibboxSetup(libbox)
        val factory = findMethod(libbox, "newCommandServer", commandServerHandlerClass, platformInterfaceClass)
            ?: error("Libbox.newCommandServer not found")
        return factory.invoke(null, commandServerHandler, platformInterface)
    }

    /**
     * Builds a SetupOptions through its public no-argument constructor, fills it with canary
     * directories and fixed values, and passes it to the static Libbox.setup. Each setter is
     * looked up by exact name and parameter type, so a mismatch throws NoSuchMethodException.
     */
    private fun ensureLibboxSetup(libbox: Class<*>) {
        val setupOptionsClass = loadClass("io.nekohasekai.libbox.SetupOptions")
            ?: error("SetupOptions class not found")
        val setupOptions = setupOptionsClass.getConstructor().newInstance()
        // Base and working paths sit under noBackupFilesDir and the temp path under cacheDir, each
        // in a sing-box-libbox-canary directory. mkdirs results are ignored, so directories that
        // already exist are reused.
        val baseDir = File(app.noBackupFilesDir, "sing-box-libbox-canary")
        baseDir.mkdirs()
        val workingDir = File(baseDir, "work").also { it.mkdirs() }
        val tempDir = File(app.cacheDir, "sing-box-libbox-canary").also { it.mkdirs() }
        setupOptionsClass.getMethod("setBasePath", String::class.java).invoke(setupOptions, baseDir.absolutePath)
        setupOptionsClass.getMethod("setWorkingPath", String::class.java).invoke(setupOptions, workingDir.absolutePath)
        setupOptionsClass.getMethod("setTempPath", String::class.java).invoke(setupOptions, tempDir.absolutePath)
        setupOptionsClass.getMethod("setFixAndroidStack", Boolean::class.javaPrimitiveType).invoke(setupOptions, true)
        setupOptionsClass.getMethod("setCommandServerListenPort", Int::class.javaPrimitiveType).invoke(setupOptions, 0)
        setupOptionsClass.getMethod("setCommandServerSecret", String::class.java).invoke(setupOptions, "")
        setupOptionsClass.getMethod("setLogMaxLines", Long::class.javaPrimitiveType).invoke(setupOptions, 100L)
        setupOptionsClass.getMethod("setDebug", Boolean::class.javaPrimitiveType).invoke(setupOptions, false)
        val setupMethod = findMethod(libbox, "setup", setupOptionsClass) ?: error("Libbox.setup not found")
        setupMethod.invoke(null, setupOptions)
    }

    /**
     * closeService and close each run in their own try, so close still runs when closeService
     * throws; neither failure reaches the caller.
     */
    private fun closeCommandServer(commandServer: Any?) {
        // A null server, as when the factory returned null or creation threw, is a no-op.
        if (commandServer == null) return
        try {
            commandServer.javaClass.getMethod("closeService").invoke(commandServer)
        } catch (error: Throwable) {
            val root = error.rootCause()
            val message = root.message
            // A closeService failure is logged unless its root message is non-blank and contains
            // "invalid"; a null or blank message is always logged.
            if (message.isNullOrBlank() || !message.contains("invalid", ignoreCase = true)) {
                Logs.w("FOBOS teardown: closeService failed: ${root.message}")
            }
        }
        try {
            commandServer.javaClass.getMethod("close").invoke(commandServer)
        } catch (error: Throwable) {
            Logs.w("FOBOS teardown: close failed: ${error.rootCause().message}")
        }
    }

    /**
     * Uses the public no-argument constructor, so the options passed to startOrReloadService carry
     * whatever defaults OverrideOptions has.
     */
    private fun newOverrideOptions(): Any {
        val overrideOptionsClass = loadClass("io.nekohasekai.libbox.OverrideOptions")
            ?: error("OverrideOptions class not found")
        return overrideOptionsClass.getConstructor().newInstance()
    }

    /**
     * Resolves startOrReloadService by its exact parameter types. Exceptions thrown inside libbox
     * arrive wrapped in InvocationTargetException, which rootCause unwraps for the reason text.
     */
    private fun invokeStartOrReloadService(
        commandServer: Any,
        configJson: String,
        overrideOptions: Any,
    ) {
        val commandServerClass = loadClass("io.nekohasekai.libbox.CommandServer")
            ?: error("CommandServer class not found")
        val overrideOptionsClass = loadClass("io.nekohasekai.libbox.OverrideOptions")
            ?: error("OverrideOptions class not found")
        val startMethod = findMethod(commandServerClass, "startOrReloadService", String::class.java, overrideOptionsClass)
            ?: error("CommandServer.startOrReloadService not found")
        startMethod.invoke(commandServer, configJson, overrideOptions)
    }

    /**
     * Same sequence as ensureLibboxSetup, with a factory stage record around creating the options,
     * after filling them, and around the Libbox.setup call; those records carry ranks 43 to 47.
     */
    private fun setupLibboxForCanary(libbox: Class<*>, configJson: String, started: Long) {
        val setupOptionsClass = loadClass("io.nekohasekai.libbox.SetupOptions")
            ?: error("SetupOptions class not found")
        persistCommandServerFactoryStage("before-setup-options-create", configJson, started)
        val setupOptions = setupOptionsClass.getConstructor().newInstance()
        persistCommandServerFactoryStage("after-setup-options-create", configJson, started)
        val baseDir = File(app.noBackupFilesDir, "sing-box-libbox-canary").also {
            it.mkdirs()
        }
        val workingDir = File(baseDir, "work").also {
            it.mkdirs()
        }
        val tempDir = File(app.cacheDir, "sing-box-libbox-canary").also {
            it.mkdirs()
        }
        setupOptionsClass.getMethod("setBasePath", String::class.java).invoke(setupOptions, baseDir.absolutePath)
        setupOptionsClass.getMethod("setWorkingPath", String::class.java).invoke(setupOptions, workingDir.absolutePath)
        setupOptionsClass.getMethod("setTempPath", String::class.java).invoke(setupOptions, tempDir.absolutePath)
        setupOptionsClass.getMethod("setFixAndroidStack", Boolean::class.javaPrimitiveType).invoke(setupOptions, true)
        setupOptionsClass.getMethod("setCommandServerListenPort", Int::class.javaPrimitiveType).invoke(setupOptions, 0)
        setupOptionsClass.getMethod("setCommandServerSecret", String::class.java).invoke(setupOptions, "")
        setupOptionsClass.getMethod("setLogMaxLines", Long::class.javaPrimitiveType).invoke(setupOptions, 100L)
        setupOptionsClass.getMethod("setDebug", Boolean::class.javaPrimitiveType).invoke(setupOptions, false)
        // The base path is added to this stage's reason, so the snapshot shows which directory
        // setup received.
        persistCommandServerFactoryStage(
            "after-setup-options-populated",
            configJson,
            started,
            extra = " basePath=${sanitizeForOneLine(baseDir.absolutePath)}"
        )

        val setupMethod = findMethod(libbox, "setup", setupOptionsClass)
            ?: error("Libbox.setup not found")
        persistCommandServerFactoryStage("before-libbox-setup", configJson, started)
        setupMethod.invoke(null, setupOptions)
        persistCommandServerFactoryStage("after-libbox-setup", configJson, started)
    }

    /**
     * Writes a progress record as a factory result with attempted=true, created=false and a reason
     * "factory-canary-stage=<stage> configBytes=<configJson length><extra>" that stageRank can
     * map. Example: stage "after-close" with extra " created=true" gives rank 70.
     */
    private fun persistCommandServerFactoryStage(
        stage: String,
        configJson: String,
        started: Long,
        extra: String = ""
    ) {
        // adapterReady is written as true because stage records are only written after the
        // readiness gate has passed.
        persistCommandServerFactoryResult(
            CommandServerFactoryResult(
                attempted = true,
                created = false,
                adapterReady = true,
                commandServerFactoryCanaryEnabled = COMMAND_SERVER_FACTORY_CANARY_ENABLED,
                startOrReloadCanaryEnabled = START_OR_RELOAD_CANARY_ENABLED,
                elapsedMs = elapsedMs(started),
                reason = "factory-canary-stage=$stage configBytes=${configJson.length}$extra"
            )
        )
    }

    /**
     * Overwrites the factory snapshot with the new result while carrying forward the deepest stage
     * reached across writes. It runs under the lock and discards any exception, so persisting
     * never throws into the canary.
     */
    private fun persistCommandServerFactoryResult(result: CommandServerFactoryResult) {
        synchronized(lock) {
            runCatching {
                val target = snapshotFile()
                target.parentFile?.mkdirs()
                val temp = File(target.parentFile, "$FILE_NAME.tmp")
                // The previous file is read first so its deepest stage can be compared; an
                // unreadable file counts as no previous record.
                val previous = runCatching { readSnapshotProperties() }.getOrNull()
                val now = System.currentTimeMillis()
                // Null for reasons that are not stage texts, such as failure messages or marker
                // reasons.
                val newRank = stageRank(result.reason)
                // Records that lack deepestStageRank fall back to ranking deepestStageReason, then
                // reason.
                val previousRank = previous?.getProperty("deepestStageRank")?.toIntOrNull()
                    ?: previous?.getProperty("deepestStageReason").orEmpty().stageRank()
                    ?: previous?.getProperty("reason").orEmpty().stageRank()
                // Keep the deepest factory stage reached unless this result got at least as far.
                val keepNewDeepest = newRank != null && newRank >= (previousRank ?: 0)
                // Example: if the previous deepest is 49 and a later attempt writes stage 10, the
                // 49 record keeps its reason and timestamp; a new 80 replaces it; an unranked
                // failure always keeps the previous values.
                val deepestReason = if (keepNewDeepest) {
                    result.reason
                } else {
                    previous?.getProperty("deepestStageReason").orEmpty()
                        .ifBlank { previous?.getProperty("reason").orEmpty() }
                        .ifBlank { "none" }
                }
                val deepestRank = if (keepNewDeepest) {
                    newRank ?: 0
                } else {
                    previousRank ?: 0
                }
                // The deepest timestamp moves only with the deepest stage, so deepestStageAgeMs
                // measures the time since that stage was reached, not since the last write.
                val deepestUpdatedAt = if (keepNewDeepest) {
                    now
                } else {
                    previous?.getProperty("deepestStageUpdatedAtWallMs")?.toLongOrNull() ?: 0L
                }
                // reason and updatedAtWallMs always describe the latest write, while the three
                // deepest fields may describe an earlier one.
                val properties = Properties().apply {
                    setProperty("version", SNAPSHOT_VERSION.toString())
                    setProperty("updatedAtWallMs", now.toString())
                    setProperty("attempted", result.attempted.toString())
                    setProperty("created", result.created.toString())
                    setProperty("adapterReady", result.adapterReady.toString())
                    setProperty("commandServerFactoryCanaryEnabled", result.commandServerFactoryCanaryEnabled.toString())
                    setProperty("startOrReloadCanaryEnabled", result.startOrReloadCanaryEnabled.toString())
                    setProperty("elapsedMs", result.elapsedMs.toString())
                    setProperty("reason", result.reason)
                    setProperty("deepestStageRank", deepestRank.toString())
                    setProperty("deepestStageReason", deepestReason)
                    setProperty("deepestStageUpdatedAtWallMs", deepestUpdatedAt.toString())
                }
                // Properties.store writes the comment and a date line ahead of the keys;
                // Properties.load skips them as comments.
                FileOutputStream(temp).use { output ->
                    properties.store(output, "FOBOS Link sing-box libbox command server factory canary")
                }
                // If renaming the temp file over the target fails, the target is deleted and the
                // rename is tried once more.
                if (!temp.renameTo(target)) {
                    if (target.exists()) target.delete()
                    temp.renameTo(target)
                }
            }
        }
    }

    /**
     * Same temp-file-and-rename write for start results, with nothing carried over from the
     * previous record.
     */
    private fun persistStartOrReloadResult(result: StartResult) {
        synchronized(lock) {
            runCatching {
                val target = startOrReloadSnapshotFile()
                target.parentFile?.mkdirs()
                val temp = File(target.parentFile, "$START_OR_RELOAD_FILE_NAME.tmp")
                val properties = Properties().apply {
                    setProperty("version", SNAPSHOT_VERSION.toString())
                    setProperty("updatedAtWallMs", System.currentTimeMillis().toString())
                    setProperty("attempted", result.attempted.toString())
                    setProperty("started", result.started.toString())
                    setProperty("adapterReady", result.adapterReady.toString())
                    setProperty("runtimeControlPlaneEnabled", result.runtimeControlPlaneEnabled.toString())
                    setProperty("startOrReloadCanaryEnabled", result.startOrReloadCanaryEnabled.toString())
                    setProperty("liveTrafficEnabled", result.liveTrafficEnabled.toString())
                    setProperty("openTunAttempted", result.openTunAttempted.toString())
                    setProperty("openTunSucceeded", result.openTunSucceeded.toString())
                    setProperty("elapsedMs", result.elapsedMs.toString())
                    setProperty("reason", result.reason)
                }
                FileOutputStream(temp).use { output ->
                    properties.store(output, "FOBOS Link sing-box libbox startOrReload canary")
                }
                if (!temp.renameTo(target)) {
                    if (target.exists()) target.delete()
                    temp.renameTo(target)
                }
            }
        }
    }

    /**
     * Returns null when the file does not exist. A read or parse failure throws and is handled by
     * the caller's runCatching.
     */
    private fun readSnapshotProperties(): Properties? {
        val source = snapshotFile()
        if (!source.exists()) return null
        return Properties().also { properties ->
            FileInputStream(source).use { properties.load(it) }
        }
    }

    private fun readStartOrReloadSnapshotProperties(): Properties? {
        val source = startOrReloadSnapshotFile()
        if (!source.exists()) return null
        return Properties().also { properties ->
            FileInputStream(source).use { properties.load(it) }
        }
    }

    /**
     * Resolved from app.noBackupFilesDir on each call; nothing is cached.
     */
    private fun snapshotFile(): File {
        val dir = File(app.noBackupFilesDir, DIR_NAME)
        return File(dir, FILE_NAME)
    }

    private fun startOrReloadSnapshotFile(): File {
        val dir = File(app.noBackupFilesDir, DIR_NAME)
        return File(dir, START_OR_RELOAD_FILE_NAME)
    }

    /**
     * The handler takes no per-call inputs; each canary or start gets a fresh instance.
     */
    private fun newCommandServerHandler(): Any {
        return FobosLibboxCommandServerHandlerImpl()
    }
    /**
     * onTunFdOpened keeps only the latest descriptor: a repeated openTun closes the earlier one
     * before replacing it.
     */
    private fun newPlatformInterface(
        tunFdProvider: () -> FileDescriptor,
        openTunState: FobosLibboxOpenTunState? = null
    ): Any {
        // runtimeControlPlaneEnabled is passed as the literal true. openTunState is null for the
        // factory canary and set for the two start paths.
        return FobosLibboxPlatformInterfaceImpl(
            tunFdProvider = tunFdProvider,
            openTunState = openTunState,
            runtimeControlPlaneEnabled = true,
            onTunFdOpened = { pfd ->
                synchronized(lock) {
                    // runCatching discards any failure while closing the earlier descriptor, so
                    // the new one is still stored.
                    runCatching { pendingTunPfd?.close() }
                    pendingTunPfd = pfd
                }
            }
        )
    }

    /**
     * Returns null instead of throwing when the class is absent; initialize=false keeps static
     * initializers from running during probing.
     */
    private fun loadClass(name: String): Class<*>? {
        return runCatching {
            Class.forName(name, false, app.classLoader)
        }.getOrNull()
    }

    /**
     * getMethod finds public methods only, including inherited ones; a missing method gives null.
     */
    private fun findMethod(type: Class<*>, name: String, vararg parameterTypes: Class<*>): Method? {
        return runCatching {
            type.getMethod(name, *parameterTypes)
        }.getOrNull()
    }

    /**
     * Formats as DeclaringClass.name(ParamTypes):ReturnType using simple names; for example, a
     * method run(String,int) on Foo returning void gives "Foo.run(String,int):void". null gives
     * "none".
     */
    private fun Method?.signature(): String {
        val method = this ?: return "none"
        val params = method.parameterTypes.joinToString(",") { it.simpleName }
        return "${method.declaringClass.simpleName}.${method.name}($params):${method.returnType.simpleName}"
    }

    /**
     * System.loadLibrary does not reload a library already loaded by the same class loader, so the
     * start paths call this on every attempt. A failure is rethrown with the policy in the message
     * and the original error as its cause.
     */
    private fun ensureLibboxNativeLoaded() {
        runCatching {
            System.loadLibrary("box")
        }.getOrElse { error ->
            throw IllegalStateException(
                "libbox-native-load-failed policy=$NATIVE_LOAD_POLICY library=box error=${error.message.orEmpty()}",
                error
            )
        }
    }

    /**
     * Example: started at 5,000,000,000 ns with now at 5,002,600,000 ns gives 2 ms, because
     * integer division drops the 0.6 ms. A negative difference is clamped to 0.
     */
    private fun elapsedMs(started: Long): Long {
        return ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(0L)
    }

    /**
     * Unwraps InvocationTargetException first, then follows getCause until it is null or points at
     * itself. Example: the IllegalStateException thrown by ensureLibboxNativeLoaded yields its
     * original cause, so the reason shows that error rather than the wrapper's message.
     */
    private fun Throwable.rootCause(): Throwable {
        var current: Throwable = this
        while (current is InvocationTargetException && current.targetException != null) {
            current = current.targetException
        }
        while (current.cause != null && current.cause !== current) {
            current = current.cause!!
        }
        return current
    }

    /**
     * Maps a stage reason to a rank that rises in the order the factory canary writes its stages,
     * so a larger rank means the attempt got further. The success reason ranks 80 and any other
     * text gives null. Matching uses contains, so the stage text may appear anywhere in the
     * reason.
     */
    private fun stageRank(reason: String): Int? {
        return when {
            reason.contains("factory-canary-stage=before-proxy-create") -> 10
            reason.contains("factory-canary-stage=before-native-load") -> 20
            reason.contains("factory-canary-stage=after-native-load-before-class-init") -> 30
            reason.contains("factory-canary-stage=after-class-init-before-factory-lookup") -> 40
            reason.contains("factory-canary-stage=before-libbox-version") -> 41
            reason.contains("factory-canary-stage=after-libbox-version") -> 42
            reason.contains("factory-canary-stage=before-setup-options-create") -> 43
            reason.contains("factory-canary-stage=after-setup-options-create") -> 44
            reason.contains("factory-canary-stage=after-setup-options-populated") -> 45
            reason.contains("factory-canary-stage=before-libbox-setup") -> 46
            reason.contains("factory-canary-stage=after-libbox-setup") -> 47
            reason.contains("factory-canary-stage=before-libbox-check-config") -> 48
            reason.contains("factory-canary-stage=after-libbox-check-config") -> 49
            reason.contains("factory-canary-stage=after-factory-lookup-before-invoke") -> 50
            reason.contains("factory-canary-stage=after-factory-invoke-before-close") -> 60
            reason.contains("factory-canary-stage=after-close") -> 70
            reason.contains("command-server-created-and-closed-without-startOrReloadService") -> 80
            else -> null
        }
    }

    /**
     * Extension form used in the previous-rank fallback chain. The JvmName keeps its JVM name
     * apart from the private stageRank(String) above, which would otherwise have the same
     * signature.
     */
    @JvmName("stageRankOfReason") private fun String.stageRank(): Int? = stageRank(this)

    /**
     * Replaces CR and LF with spaces and trims, turning a blank result into "none"; other
     * whitespace, including spaces inside the text, is kept.
     */
    private fun sanitizeForOneLine(value: String): String =
        value.replace('\n', ' ').replace('\r', ' ').trim().ifBlank { "none" }
}
