package io.nekohasekai.sagernet.database

import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output

/**
 * A group of profiles. type 1 is a subscription, whose source is [subscription]. While [export]
 * is set, the binary form leaves out the local id, so a group can be shared between devices.
 */
data class ProxyGroup(
    var id: Long = 0L,
    var userOrder: Long = 0L,
    var ungrouped: Boolean = false,
    var name: String? = null,
    var type: Int = 0,
    var subscription: SubscriptionBean? = null,
) {
    @Transient
    var export: Boolean = false

    interface Dao {
        fun allGroups(): List<ProxyGroup>
        fun getById(groupId: Long): ProxyGroup?
        fun createGroup(group: ProxyGroup): Long
    }

    fun serialize(output: Output) {
        output.writeInt(0)
        output.writeBoolean(export)
        if (!export) {
            output.writeLong(id)
            output.writeLong(userOrder)
        }
        output.writeBoolean(ungrouped)
        output.writeString(name)
        output.writeInt(type)
        val sub = subscription
        output.writeBoolean(sub != null)
        sub?.serialize(output)
    }

    fun deserialize(input: Input) {
        input.readInt()
        val exported = input.readBoolean()
        if (!exported) {
            val storedId = input.readLong()
            val storedOrder = input.readLong()
            // Ids only go along between a store and itself: an exported group gets new ones.
            if (!export) {
                id = storedId
                userOrder = storedOrder
            }
        }
        ungrouped = input.readBoolean()
        name = input.readString()
        type = input.readInt()
        subscription = if (input.readBoolean()) SubscriptionBean().apply { deserialize(input) } else null
    }
}
