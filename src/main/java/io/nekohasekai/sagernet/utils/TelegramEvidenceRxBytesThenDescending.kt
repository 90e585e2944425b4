/*
 * Builds a comparator that applies the given comparator first and, on a tie, orders evidence by
 * rxBytes.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.utils.FobosLayeredProbe.TelegramRecorderEvidence
import kotlin.comparisons.compareValues

fun compareTelegramEvidenceByRxThenDescendingRxBytes(
    comparator: Comparator<TelegramRecorderEvidence>,
): Comparator<TelegramRecorderEvidence> = Comparator { left, right ->
    val comparison = comparator.compare(left, right)
    // The arguments are swapped, so larger byte counts sort first.
    if (comparison != 0) comparison else compareValues(right.rxBytes, left.rxBytes)
}
