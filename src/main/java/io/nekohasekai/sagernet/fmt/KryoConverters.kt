package io.nekohasekai.sagernet.fmt

import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SubscriptionBean

/**
 * The binary form of beans and groups, in Kryo's Input/Output encoding. Each class writes and
 * reads its own fields; deserialize fills the target it is given and returns it.
 */
object KryoConverters {

    private inline fun write(block: (Output) -> Unit): ByteArray {
        val output = Output(256, -1)
        block(output)
        return output.toBytes()
    }

    @JvmStatic
    fun serialize(bean: AbstractBean): ByteArray = write { bean.serialize(it) }

    @JvmStatic
    fun serialize(group: ProxyGroup): ByteArray = write { group.serialize(it) }

    @JvmStatic
    fun serialize(subscription: SubscriptionBean): ByteArray = write { subscription.serialize(it) }

    @JvmStatic
    fun <T : AbstractBean> deserialize(bean: T, bytes: ByteArray): T {
        bean.deserialize(Input(bytes))
        return bean
    }

    @JvmStatic
    fun deserialize(group: ProxyGroup, bytes: ByteArray): ProxyGroup {
        group.deserialize(Input(bytes))
        return group
    }

    @JvmStatic
    fun deserialize(subscription: SubscriptionBean, bytes: ByteArray): SubscriptionBean {
        subscription.deserialize(Input(bytes))
        return subscription
    }
}
