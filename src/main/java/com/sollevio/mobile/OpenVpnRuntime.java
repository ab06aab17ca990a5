/*
 * Links an OpenVPN session to Android's VpnService. The session calls newTunnel, then the address,
 * route, DNS, search-domain and MTU callbacks to fill a builder, then establish to get a tunnel
 * descriptor. Each builder step is refused once the owner reports it is no longer current.
 * Connection events and the stopped callback release a latch that awaitReady waits on, and running
 * needs connected to be set and stopped to be clear. When a packet pair is supplied, establish
 * hands out a socket-pair end instead of a system VPN interface.
 */
package com.sollevio.mobile;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class OpenVpnRuntime implements OpenVpnSession.Callbacks {
	interface Owner {
		boolean current();

		void adopt(ParcelFileDescriptor descriptor) throws Exception;
	}

	/**
	 * Released by the first CONNECTED event from a current owner, or by stopped, whichever comes
	 * first.
	 */
	private final CountDownLatch ready = new CountDownLatch(1);
	private final OpenVpnSession session;
	private final OpenVpnPacketPair packets;
	private final VpnService service;
	private final Owner owner;
	private VpnService.Builder builder;
	private String negotiatedAddress;
	private int negotiatedMtu;
	private boolean hasAddress;
	private boolean hasRoute;
	private boolean hasDns;
	private volatile boolean connected;
	private volatile boolean stopped;
	private volatile long uploaded;
	private volatile long downloaded;

	OpenVpnRuntime(VpnService service, Owner owner) {
		this(service, owner, null);
	}

	OpenVpnRuntime(VpnService service, Owner owner, OpenVpnPacketPair packets) {
		this.packets = packets;
		this.service = service;
		this.owner = owner;
		this.session = new OpenVpnSession(this);
	}

	void start(String configuration) {
		session.start(configuration);
	}

	boolean running() {
		return connected && !stopped;
	}

	boolean awaitReady(long timeout) throws InterruptedException {
		// A stop also releases the latch, and running is then false, so the wait ends early and
		// returns false.
		return ready.await(timeout, TimeUnit.MILLISECONDS) && running();
	}

	boolean ended() {
		return stopped;
	}

	void requestStop() {
		session.requestStop();
	}

	boolean awaitStopped(long timeout) throws InterruptedException {
		return session.awaitStopped(timeout);
	}

	long[] traffic() {
		return session.traffic();
	}

	@Override
	public boolean protect(int descriptor) {
		// Sockets are protected only while the owner is current.
		return owner.current() && service.protect(descriptor);
	}

	@Override
	public synchronized boolean newTunnel() {
		if (!owner.current()) {
			return false;
		}
		// Each new tunnel starts with a default IPv4 route, so hasRoute is already true. The MTU
		// stays at 1500 unless the session sets one.
		builder = service.new Builder()
				.setSession("Global Villager")
				.setBlocking(false)
				.addRoute("0.0.0.0", 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			builder.setMetered(false);
		}
		negotiatedAddress = null;
		negotiatedMtu = 1500;
		hasAddress = false;
		hasRoute = true;
		hasDns = false;
		return true;
	}

	private boolean building() {
		return owner.current() && builder != null;
	}

	@Override
	public synchronized boolean address(String value, int prefix) {
		// Values containing a colon, meaning IPv6, are refused here, as they are for routes and
		// DNS.
		if (!building() || value.contains(":")) {
			return false;
		}
		builder.addAddress(value, prefix);
		negotiatedAddress = value;
		hasAddress = true;
		return true;
	}

	@Override
	public synchronized boolean route(String value, int prefix) {
		if (!building() || value.contains(":")) {
			return false;
		}
		builder.addRoute(value, prefix);
		hasRoute = true;
		return true;
	}

	@Override
	public synchronized boolean excludeRoute(String value, int prefix) {
		// Excluded routes are always refused.
		return false;
	}

	@Override
	public synchronized boolean dns(String value) {
		if (!building() || value.contains(":")) {
			return false;
		}
		builder.addDnsServer(value);
		hasDns = true;
		return true;
	}

	@Override
	public synchronized boolean searchDomain(String value) {
		if (!building()) {
			return false;
		}
		builder.addSearchDomain(value);
		return true;
	}

	@Override
	public synchronized boolean mtu(int value) {
		if (!building()) {
			return false;
		}
		builder.setMtu(value);
		negotiatedMtu = value;
		return true;
	}

	@Override
	public synchronized int establish() {
		// An address, a route and a DNS server are all required. A return of -1 tells the session
		// the step failed.
		if (!building() || !hasAddress || !hasRoute || !hasDns) {
			return -1;
		}
		if (packets != null) {
			// Both paths drop the builder, so a second establish fails until newTunnel runs again.
			builder = null;
			try {
				return packets.establish(negotiatedAddress, negotiatedMtu);
			} catch (Exception e) {
				return -1;
			}
		}
		// VpnService.Builder.establish returns null when the app is not prepared as a VPN or its
		// permission was revoked.
		ParcelFileDescriptor tunnel = builder.establish();
		builder = null;
		if (tunnel == null) {
			return -1;
		}
		ParcelFileDescriptor duplicate = null;
		try {
			// The owner adopts the original descriptor and the session gets a detached duplicate,
			// so each side closes its own copy. On any failure both are closed and -1 is returned.
			duplicate = ParcelFileDescriptor.dup(tunnel.getFileDescriptor());
			owner.adopt(tunnel);
			return duplicate.detachFd();
		} catch (Exception e) {
			if (duplicate != null) {
				try {
					duplicate.close();
				} catch (Exception ignored) {}
			}
			try {
				tunnel.close();
			} catch (Exception ignored) {}
			return -1;
		}
	}

	@Override
	public synchronized void teardown() {
		builder = null;
		connected = false;
		if (packets != null) {
			try {
				packets.close();
			} catch (Exception ignored) {}
		}
	}

	@Override
	public void event(String event, boolean retrying, boolean terminal) {
		// Only the listed fault events are logged, and only when they cause a retry or end the
		// session.
		if ((retrying || terminal) && EVENT_FAULTS.contains(event)) {
			Log.w("GvConnectionFault", "udp_event=" + event);
		}
		// A CONNECTED event while the owner is no longer current does not mark this runtime
		// connected.
		if ("CONNECTED".equals(event) && owner.current()) {
			connected = true;
			ready.countDown();
			return;
		}
		if (retrying || terminal || "RECONNECTING".equals(event)
				|| "DISCONNECTED".equals(event)) {
			connected = false;
		}
	}

	@Override
	public void traffic(long bytesOut, long bytesIn) {
		// Negative counters are clamped to zero.
		uploaded = Math.max(0, bytesOut);
		downloaded = Math.max(0, bytesIn);
	}

	@Override
	public void stopped(String outcome) {
		if (STOP_FAULTS.contains(outcome)) {
			Log.w("GvConnectionFault", "udp_stop=" + outcome);
		}
		connected = false;
		// Marks the runtime as stopped and releases any awaitReady waiter.
		stopped = true;
		ready.countDown();
	}

	private static final Set<String> EVENT_FAULTS = Set.of(
			"AUTH_FAILED",
			"CERT_VERIFY_FAIL",
			"TLS_ERROR",
			"CONNECTION_TIMEOUT",
			"TUN_SETUP_FAILED",
			"TRANSPORT_ERROR",
			"NETWORK_UNREACHABLE");

	private static final Set<String> STOP_FAULTS = Set.of(
			"PROFILE_INVALID",
			"PROFILE_AUTH_UNSUPPORTED",
			"CALLBACK_FAILED",
			"CONNECT_FAILED",
			"NATIVE_FAILURE");
}
