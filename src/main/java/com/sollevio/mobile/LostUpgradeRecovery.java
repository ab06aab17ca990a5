/*
 * Strictly checks a JSON response that lists unpaid upgrade obligations, and extracts their order
 * and operation ids. Any mismatch makes the whole result null rather than a partial list: an extra
 * or missing key, a wrong literal type, a malformed id, or a repeated id.
 */
package com.sollevio.mobile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LostUpgradeRecovery {
	public static final class Target {
		public final String order;
		public final String operation;

		private Target(String order, String operation) {
			this.order = order;
			this.operation = operation;
		}
	}

	private LostUpgradeRecovery() {}

	public static List<Target> targets(JSONObject body) {
		// The body must have exactly four keys: these three values as real JSON booleans (the
		// string "true" fails), plus the obligations array checked next.
		if (body == null || body.length() != 4
				|| !Boolean.TRUE.equals(body.opt("complete"))
				|| !Boolean.TRUE.equals(body.opt("empty_is_not_completion"))
				|| !Boolean.FALSE.equals(body.opt("payment_confirmed"))) {
			return null;
		}
		JSONArray obligations = body.optJSONArray("obligations");
		// Only 1 to 64 obligations are accepted.
		if (obligations == null || obligations.length() == 0
				|| obligations.length() > 64) {
			return null;
		}
		List<Target> targets = new ArrayList<>();
		Set<String> recoveries = new HashSet<>();
		Set<String> operations = new HashSet<>();
		for (int index = 0; index < obligations.length(); index++) {
			JSONObject item = obligations.optJSONObject(index);
			if (item == null || item.length() != 4) {
				return null;
			}
			Object recovery = item.opt("recovery_ref");
			Object operation = item.opt("operation_id");
			Object order = item.opt("order_id");
			// Each item must hold exactly its state plus three lowercase-hex ids. recovery_ref and
			// operation_id must be unique across items, while repeated order ids are allowed. The
			// recovery reference is checked but not returned.
			if (!"exact_proof_required".equals(item.opt("state"))
					|| !(recovery instanceof String)
					|| !((String) recovery).matches("[0-9a-f]{64}")
					|| !(operation instanceof String)
					|| !((String) operation).matches("upgrade_[0-9a-f]{32}")
					|| !(order instanceof String)
					|| !((String) order).matches("order_[0-9a-f]{32}")
					|| !recoveries.add((String) recovery)
					|| !operations.add((String) operation)) {
				return null;
			}
			targets.add(new Target((String) order, (String) operation));
		}
		return targets;
	}
}
