/*
 * Stand-in for the embedded core library's CoreController, which can't be had here. It has only
 * the two members OpenVpnPacketPair calls by reflection: attaching keeps its own duplicate of the
 * packet descriptor it is given and answers a nonzero handle; detaching closes that duplicate. No
 * packet stack runs behind it.
 */
package libv2ray;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CoreController {
    private final Map<Long, ParcelFileDescriptor> attached = new ConcurrentHashMap<>();
    private final AtomicLong handles = new AtomicLong();

    public long attachOpenVpnPacketStack(String address, int mtu, int fd) throws IOException {
        long handle = handles.incrementAndGet();
        attached.put(handle, ParcelFileDescriptor.fromFd(fd));
        return handle;
    }

    public void detachOpenVpnPacketStack(long handle) throws IOException {
        ParcelFileDescriptor duplicate = attached.remove(handle);
        if (duplicate != null) {
            duplicate.close();
        }
    }
}
