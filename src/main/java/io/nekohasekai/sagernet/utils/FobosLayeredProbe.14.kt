package io.nekohasekai.sagernet.utils

internal class FobosLayeredProbe() {

	private data class TimedProbe(
		val ok: Boolean,
		val elapsedMs: Long,
		val detail: String,
	)

	private data class UidTrafficSample(
		val rxBytes: Long,
		val txBytes: Long,
		val supported: Boolean,
	)

	/**
	 * Defaults depend on earlier fields: payloadProbe is on only when a path is given, strictDns
	 * is on when either probe runs, and bytesLimit defaults to 131072 bytes.
	 */
	internal data class Target(
		val group: String,
		val host: String,
		val path: String? = null,
		val bytesLimit: Int = 128 * 1024,
		val connectProbe: Boolean = true,
		val payloadProbe: Boolean = path != null,
		val strictDns: Boolean = connectProbe || payloadProbe,
		val fallbackSensitive: Boolean = false,
	)

	internal data class TelegramRecorderEvidence(
		val phase: String,
		val status: String,
		val workloadLevel: String,
		val rxBytes: Long,
		val avgRxKbps: Long,
		val peakRxKbps: Long,
		val workloadSource: String,
		val streamingVerdict: String,
		val networkProfile: String,
		val nonZeroPercent: Int,
	)

}
