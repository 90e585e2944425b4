package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Creates profiles and tells the profile list (through its [Listener]) what changed.
 */
object ProfileManager {

    interface Listener {
        suspend fun onAdd(profile: ProxyEntity)
        suspend fun onUpdated(profileId: Long)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Stores the bean as the last profile of the group. */
    suspend fun createProfile(groupId: Long, bean: AbstractBean): ProxyEntity {
        val profile = ProxyEntity(groupId = groupId).putBean(bean)
        profile.userOrder = SagerDatabase.proxyDao.nextOrder(groupId) ?: 1L
        profile.id = SagerDatabase.proxyDao.addProxy(profile)
        for (listener in listeners) listener.onAdd(profile)
        return profile
    }

    /** Tells the profile list to refresh the row of this profile. */
    suspend fun postUpdate(profileId: Long) {
        for (listener in listeners) listener.onUpdated(profileId)
    }

    /**
     * Makes sure the managed Naive profile exists and is the selected one. It is found by its
     * deployment name; when there is none it is created from the deployment defaults. Server and
     * credentials stay empty: they come from the remote config at connect time.
     */
    suspend fun fobosEnsureManagedProfile(): ProxyEntity {
        val existing = SagerDatabase.groupDao.allGroups().asSequence()
            .flatMap { SagerDatabase.proxyDao.getByGroup(it.id).asSequence() }
            .firstOrNull { it.naiveBean?.name == FobosDeployment.DEFAULT_PROFILE_NAME }
        val profile = existing ?: createProfile(DataStore.selectedGroupForImport(), NaiveBean().apply {
            name = FobosDeployment.DEFAULT_PROFILE_NAME
            serverAddress = FobosDeployment.DEFAULT_NAIVE_HOST
            serverPort = FobosDeployment.DEFAULT_NAIVE_PORT
            insecureConcurrency = FobosDeployment.NAIVE_STABLE_INSECURE_CONCURRENCY
            tunnelTimeout = FobosDeployment.NAIVE_STABLE_TUNNEL_TIMEOUT_SECONDS
            idleTimeout = FobosDeployment.NAIVE_STABLE_IDLE_TIMEOUT_SECONDS
            noPostQuantum = FobosDeployment.NAIVE_STABLE_NO_POST_QUANTUM
        })
        if (DataStore.selectedProxy != profile.id) {
            DataStore.selectedProxy = profile.id
            postUpdate(profile.id)
        }
        return profile
    }
}
