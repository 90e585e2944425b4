package io.nekohasekai.sagernet.database

/**
 * Creates and clears groups and tells the screen that shows them ([userInterface]).
 */
object GroupManager {

    interface Interface {
        suspend fun onGroupAdded(group: ProxyGroup)
        suspend fun onGroupCleared(groupId: Long)
    }

    var userInterface: Interface? = null

    suspend fun createGroup(group: ProxyGroup): ProxyGroup {
        group.id = SagerDatabase.groupDao.createGroup(group)
        userInterface?.onGroupAdded(group)
        return group
    }

    /** Deletes the group's profiles; the group itself stays. */
    suspend fun clearGroup(groupId: Long) {
        SagerDatabase.proxyDao.deleteByGroup(groupId)
        userInterface?.onGroupCleared(groupId)
    }
}
