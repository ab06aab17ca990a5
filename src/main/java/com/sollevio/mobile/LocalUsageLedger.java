/*
 * Records connected time for each local calendar day in private preferences, keyed by the ISO
 * date, and reads a day's total back in whole seconds. Each observe call first credits the time
 * since the previous call, if the connection was active at that call. It then stores the new state
 * and clock readings.
 */
package com.sollevio.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

final class LocalUsageLedger {
	private final SharedPreferences preferences;
	private boolean connected;
	private long elapsed;
	private long wall;
	private long lastSaved;

	LocalUsageLedger(Context context) {
		preferences = context.getSharedPreferences("gv-local-connection-usage", Context.MODE_PRIVATE);
	}

	synchronized void observe(boolean active) {
		long elapsed = SystemClock.elapsedRealtime();
		long wall = System.currentTimeMillis();
		// The span is measured with the monotonic clock, so wall-clock changes do not distort it.
		// Nothing is credited on the first call (stored time 0) or when the monotonic reading is
		// lower than the stored one.
		if (connected && this.elapsed > 0 && elapsed >= this.elapsed) {
			ZoneId zone = ZoneId.systemDefault();
			long cursor = wall - (elapsed - this.elapsed);
			SharedPreferences.Editor editor = preferences.edit();
			// Split the connected span across local calendar days.
			while (cursor < wall) {
				Instant instant = Instant.ofEpochMilli(cursor);
				LocalDate day = instant.atZone(zone).toLocalDate();
				// Example: a 3000 ms span ending at 00:00:02 starts at 23:59:59. So 1000 ms go to
				// the previous day's key and 2000 ms to the new day's key.
				long dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
				long segmentEnd = Math.min(wall, dayEnd);
				String key = day.toString();
				long total = preferences.getLong(key, 0) + Math.max(0, segmentEnd - cursor);
				editor.putLong(key, total);
				cursor = segmentEnd;
			}
			editor.apply();
		}
		connected = active;
		this.elapsed = elapsed;
		this.wall = wall;
		lastSaved = elapsed;
	}

	static long seconds(Context context, LocalDate day) {
		SharedPreferences source = context.getSharedPreferences(
				"gv-local-connection-usage", Context.MODE_PRIVATE);
		// Stored milliseconds are truncated to whole seconds.
		return Math.max(0, source.getLong(day.toString(), 0) / 1000);
	}
}
