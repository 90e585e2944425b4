/*
 * Stand-in for the TUN device under Robolectric: a shadow of android.net.VpnService.Builder.
 * The real builder parses addresses with InetAddress.parseNumericAddress (missing on the JVM),
 * checks apps through the system package service and asks the system to open a TUN interface.
 * This shadow records the addresses, routes, DNS servers and apps the code sets (an app that is not
 * installed fails as on a device), and establish() hands out one end of a local pipe as the "TUN"
 * fd; the other end stays in `peer`. Registered for the tests in src/test/resources/robolectric.properties.
 */
package io.nekohasekai.sagernet.robolectric

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Resetter

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    companion object {
        /** The builder whose establish() ran last. */
        @Volatile
        var last: ShadowVpnServiceBuilder? = null

        @Resetter
        @JvmStatic
        fun reset() {
            last = null
        }
    }

    @RealObject
    private lateinit var builder: VpnService.Builder

    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowedApplications = mutableListOf<String>()
    val disallowedApplications = mutableListOf<String>()
    var tun: ParcelFileDescriptor? = null
    var peer: ParcelFileDescriptor? = null

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addAddress(address: InetAddress, prefixLength: Int): VpnService.Builder =
        addAddress(address.hostAddress!!, prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addRoute(address: InetAddress, prefixLength: Int): VpnService.Builder =
        addRoute(address.hostAddress!!, prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += address
        return builder
    }

    @Implementation
    fun addDnsServer(address: InetAddress): VpnService.Builder = addDnsServer(address.hostAddress!!)

    @Implementation
    @Throws(PackageManager.NameNotFoundException::class)
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        allowedApplications += packageName
        return builder
    }

    @Implementation
    @Throws(PackageManager.NameNotFoundException::class)
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowedApplications += packageName
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (read, write) = ParcelFileDescriptor.createPipe()
        tun = read
        peer = write
        last = this
        return read
    }
}
