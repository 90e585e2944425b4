package com.belvetec.core.app.observatory

import org.junit.Assert.assertEquals
import org.junit.Test

class OutboundStatusTest {
    @Test
    fun roundTripsThroughBytes() {
        val status = OutboundStatus.newBuilder()
            .setAlive(true)
            .setDelay(42)
            .setLastErrorReason("timeout")
            .setOutboundTag("proxy")
            .setLastSeenTime(1_700_000_000)
            .setLastTryTime(1_700_000_005)
            .setHealthPing(
                HealthPingMeasurementResult.newBuilder()
                    .setAll(10).setFail(2).setDeviation(3).setAverage(40).setMax(90).setMin(20)
            )
            .build()
        val parsed = OutboundStatus.parseFrom(status.toByteArray())
        assertEquals(status, parsed)
        assertEquals("proxy", parsed.outboundTag)
        assertEquals(2, parsed.healthPing.fail)
        assertEquals(90, parsed.healthPing.max)
    }
}
