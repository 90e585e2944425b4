/*
 * Builds a comparator that applies the given comparator first and, on a tie, orders evidence by
 * avgRxKbps.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.utils.FobosLayeredProbe.TelegramRecorderEvidence
import kotlin.comparisons.compareValues

fun compareTelegramEvidenceByRxThenDescendingAverage(
    comparator: Comparator<TelegramRecorderEvidence>,
): Comparator<TelegramRecorderEvidence> = Comparator { left, right ->
    val comparison = comparator.compare(left, right)
    // The arguments are swapped, so higher averages sort first.
    if (comparison != 0) comparison else compareValues(right.avgRxKbps, left.avgRxKbps)
}
