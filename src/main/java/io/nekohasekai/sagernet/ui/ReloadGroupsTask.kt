/*
 * Reloads the proxy groups shown in the fragment's pager and chooses the page to select. It makes
 * sure at least one group exists and hides the ungrouped group while it holds no proxies. The
 * adapter, tabs and page callback are then updated on the UI thread, either at once or after the
 * pager's pending layout. Members such as selectedItem, groupPager and select belong to the
 * fragment, reached through apply.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs

class ReloadGroupsTask(
    private val fragment: ConfigurationFragment,
    private val adapter: ConfigurationFragment.GroupPagerAdapter,
    private val now: Boolean
) {
    fun run() {
        fragment.apply {
            var groups = ArrayList(SagerDatabase.groupDao.allGroups())

            // An empty database gets one ungrouped group, so the list below is never empty after
            // this step.
            if (groups.isEmpty()) {
                SagerDatabase.groupDao.createGroup(
                    ProxyGroup(ungrouped = true)
                )

                groups = ArrayList(SagerDatabase.groupDao.allGroups())
            }

            // Hiding an empty ungrouped group can leave the list empty if it was the only group.
            groups.find { it.ungrouped }?.apply {
                if (SagerDatabase.proxyDao.countByGroup(id) == 0L) {
                    groups.remove(this)
                }
            }

            var selectNew = false

            // The group of the selected item wins; otherwise the stored current group id is used.
            val targetId = selectedItem?.groupId ?: DataStore.currentGroupId()

            if (targetId > 0) {
                // indexOfFirst gives -1 when no listed group has that id, for example a hidden
                // empty ungrouped group.
                adapter.selectedGroupIndex = groups.indexOfFirst { it.id == targetId }
                selectNew = true
            } else if (groups.size == 1) {
                val newSelected = groups[0].id
                if (DataStore.selectedGroup != newSelected) {
                    DataStore.selectedGroup = newSelected
                }
            }

            // requireActivity throws when the fragment is detached; returning then skips the UI
            // update.
            try {
                requireActivity()
            } catch (e: Exception) {
                Logs.w(e)
                return
            }

            // Run immediately on the UI thread, or defer until the pager is laid out
            (if (now) requireActivity()::runOnUiThread else groupPager::post)(Runnable {
                adapter.groupList = groups
                adapter.notifyDataSetChanged()
                if (selectNew) groupPager.setCurrentItem(adapter.selectedGroupIndex, false)

                // Tabs are only shown when there is more than one group to switch between.
                tabLayout.visibility = if (groups.size > 1) View.VISIBLE else View.GONE
                toolbar.elevation = 0F

                // Unregistered first, so a reload does not add the callback a second time.
                groupPager.unregisterOnPageChangeCallback(updateSelectedCallback)
                // The callback is registered only when the fragment's select flag is false.
                if (!select) groupPager.registerOnPageChangeCallback(updateSelectedCallback)
            })
        }
    }
}
