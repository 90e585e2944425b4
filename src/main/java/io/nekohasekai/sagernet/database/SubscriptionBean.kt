package io.nekohasekai.sagernet.database

import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output

/**
 * Where a subscription group is fetched from. type 2 is SIP008; 0 is a plain link list.
 */
class SubscriptionBean {
    var link: String? = null
    var type: Int = 0

    fun serialize(output: Output) {
        output.writeInt(0)
        output.writeString(link)
        output.writeInt(type)
    }

    fun deserialize(input: Input) {
        input.readInt()
        link = input.readString()
        type = input.readInt()
    }
}
