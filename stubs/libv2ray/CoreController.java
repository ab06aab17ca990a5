package libv2ray;

public class CoreController {
    public long attachOpenVpnPacketStack(String address, int mtu, int fd) { return 1; }
    public void detachOpenVpnPacketStack(long handle) { }
}
