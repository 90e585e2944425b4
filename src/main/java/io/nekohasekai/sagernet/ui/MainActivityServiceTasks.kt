package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.TrafficStats
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.onMainDispatcher

/** The configuration screen if it is the one shown, else null. */
internal val MainActivity.configurationFragment: ConfigurationFragment?
    get() = supportFragmentManager.findFragmentById(R.id.fragment_holder) as? ConfigurationFragment

// The service's events arrive here on the default dispatcher; the screen is refreshed on the main one.

/** New traffic of a profile: its traffic text on the configuration screen, and the speed bar for the running one. */
internal suspend fun MainActivity.trafficUpdateTask(profileId: Long, stats: TrafficStats) {
    onMainDispatcher {
        if (profileId == DataStore.currentProfile) binding.stats.updateSpeed(stats.txRate, stats.rxRate)
        configurationFragment?.refreshProfileTraffic(profileId, stats)
    }
}

/** A profile was saved by the service: its row is read again. */
internal suspend fun MainActivity.profilePersistedTask(profileId: Long) {
    onMainDispatcher {
        configurationFragment?.refreshProfile(profileId)
    }
}

/** New latency results for a group: the group's rows are read again. */
internal suspend fun MainActivity.observatoryResultsTask(groupId: Long) {
    onMainDispatcher {
        configurationFragment?.refreshGroup(groupId)
    }
}
