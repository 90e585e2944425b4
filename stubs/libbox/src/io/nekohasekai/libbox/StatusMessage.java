/*
 * Stand-in for the native core library libbox (io.nekohasekai.libbox), an engine that is not
 * rebuilt here. Only the members the app uses.
 */
package io.nekohasekai.libbox;

/** One status sample streamed to a command client: rates per second and totals in bytes. */
public final class StatusMessage {
    private final long uplink;
    private final long downlink;
    private final long uplinkTotal;
    private final long downlinkTotal;
    private final int connectionsOut;

    StatusMessage(long uplink, long downlink, long uplinkTotal, long downlinkTotal, int connectionsOut) {
        this.uplink = uplink;
        this.downlink = downlink;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
        this.connectionsOut = connectionsOut;
    }

    public long getUplink() { return uplink; }

    public long getDownlink() { return downlink; }

    public long getUplinkTotal() { return uplinkTotal; }

    public long getDownlinkTotal() { return downlinkTotal; }

    public int getConnectionsOut() { return connectionsOut; }
}
