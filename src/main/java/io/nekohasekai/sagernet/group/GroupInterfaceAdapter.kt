/*
 * Forwards GroupManager group events to MainActivity. Both callbacks run on the main dispatcher
 * and ask the configuration fragment, when one exists, to refresh the affected group.
 */
package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.configurationFragment

/** Shows group changes on MainActivity's configuration screen, if it is the one shown. */
class GroupInterfaceAdapter(val activity: MainActivity) : GroupManager.Interface {

    override suspend fun onGroupAdded(group: ProxyGroup) {
        onMainDispatcher {
            // The fragment is looked up at each call, so a null fragment just skips the refresh.
            activity.configurationFragment?.refreshGroup(group.id)
        }
    }

    override suspend fun onGroupCleared(groupId: Long) {
        onMainDispatcher {
            activity.configurationFragment?.refreshGroup(groupId)
        }
    }
}
