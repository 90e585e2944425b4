/*
 * Builds a comparator ordering evidence by telegramWorkloadRank of workloadLevel, with the highest
 * rank first, because right is passed before left.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.utils.FobosLayeredProbe.TelegramRecorderEvidence
import kotlin.comparisons.compareValues

fun compareTelegramEvidenceByWorkloadDescending(): Comparator<TelegramRecorderEvidence> = Comparator { left, right ->
    compareValues(
        FobosLayeredProbe.telegramWorkloadRank(right.workloadLevel),
        FobosLayeredProbe.telegramWorkloadRank(left.workloadLevel),
    )
}
