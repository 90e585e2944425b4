/*
 * Holds one stored profile, where `type` says which bean field is valid; `TYPE_NAIVE` is the only
 * type, so `naiveBean` is the only bean slot. `putBean` sets the type and the bean together.
 * `requireBean` reads them back and throws an IllegalStateException when the slot is empty or the
 * type is unknown. `displayName` inherits that throw.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.naive.NaiveBean

/**
 * A stored profile: its group, its order in the group, and its bean (by [type]).
 */
data class ProxyEntity(
    var id: Long = 0L,
    var groupId: Long = 0L,
    var type: Int = TYPE_NAIVE,
    var userOrder: Long = 0L,
    var naiveBean: NaiveBean? = null,
) {

    fun requireBean(): AbstractBean = when (type) {
        TYPE_NAIVE -> naiveBean
        else -> null
    } ?: error("profile $id has no bean of type $type")

    /**
     * Any bean other than a NaiveBean throws before any field changes. Returns this, so it can be
     * chained after the constructor.
     */
    fun putBean(bean: AbstractBean): ProxyEntity {
        when (bean) {
            is NaiveBean -> {
                type = TYPE_NAIVE
                naiveBean = bean
            }
            else -> error("unsupported bean ${bean.javaClass.simpleName}")
        }
        return this
    }

    fun displayName(): String = requireBean().displayName()

    fun displayType(): String = when (type) {
        TYPE_NAIVE -> "Naive"
        else -> "Unknown"
    }

    interface Dao {
        fun getById(id: Long): ProxyEntity?
        fun getByGroup(groupId: Long): List<ProxyEntity>
        fun countByGroup(groupId: Long): Long
        /**
         * Returns null for a group with no profiles. `ProfileManager` then falls back to 1.
         */
        fun nextOrder(groupId: Long): Long?
        fun addProxy(proxy: ProxyEntity): Long
        fun updateProxy(proxy: ProxyEntity): Int
        fun deleteByGroup(groupId: Long): Int
    }

    companion object {
        const val TYPE_NAIVE = 0
    }
}
