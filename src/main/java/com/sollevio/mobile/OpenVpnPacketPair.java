/*
 * Connects a tunnel to a packet stack in the core controller through a Unix datagram socket pair.
 * It keeps the native attachment handle from establish until close. Both calls go through
 * reflection and are synchronized on this object.
 */
package com.sollevio.mobile;

import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;

import libv2ray.CoreController;

final class OpenVpnPacketPair {
	private final CoreController core;
	/**
	 * Nonzero while a stack is attached; establish refuses to attach a second time.
	 */
	private long attachment;

	OpenVpnPacketPair(CoreController core) {
		this.core = core;
	}

	synchronized int establish(String address, int mtu) throws Exception {
		if (attachment != 0) {
			throw new IllegalStateException("Packet endpoint already attached");
		}
		FileDescriptor parent = new FileDescriptor();
		FileDescriptor child = new FileDescriptor();
		Os.socketpair(OsConstants.AF_UNIX, OsConstants.SOCK_DGRAM, 0, parent, child);
		// Each end of the pair is duplicated. The stack receives the engine copy's descriptor
		// number, and the tunnel copy is detached, so it stays open for the caller to own. The
		// finally block closes the original pair, and try-with-resources closes the engine copy.
		try (ParcelFileDescriptor tunnel = ParcelFileDescriptor.dup(parent);
				ParcelFileDescriptor engine = ParcelFileDescriptor.dup(child)) {
			attachment = (Long) core.getClass().getMethod(
					"attachOpenVpnPacketStack",
					String.class,
					int.class,
					int.class).invoke(
							core,
							address,
							mtu,
							engine.getFd());
			if (attachment == 0) {
				throw new IllegalStateException("Packet endpoint not attached");
			}
			return tunnel.detachFd();
		} finally {
			try {
				Os.close(parent);
			} finally {
				Os.close(child);
			}
		}
	}

	synchronized void close() throws Exception {
		if (attachment == 0) {
			return;
		}
		core.getClass().getMethod("detachOpenVpnPacketStack", long.class)
				.invoke(core, attachment);
		// The handle is reset only after the detach call returns, so a failed detach keeps the
		// handle for another attempt.
		attachment = 0;
	}
}
