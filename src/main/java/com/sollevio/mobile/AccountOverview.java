package com.sollevio.mobile;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountOverview {
  final String displayIdentity;
  final String accountCode;
  final int registeredDevices;

  private AccountOverview(String displayIdentity, String accountCode, int registeredDevices) {
    this.displayIdentity = displayIdentity;
    this.accountCode = accountCode;
    this.registeredDevices = registeredDevices;
  }

  /**
   * Returns a trimmed string, or "" when the key is absent or null. The length limit and
   * control-character check apply before trimming.
   */
  private static String text(JSONObject object, String key, int limit) {
    Object value = object.opt(key);
    // An absent optional label is normal; a present but incompatible one is not.
    if (value == null || value == JSONObject.NULL) return "";
    if (!(value instanceof String) || ((String) value).length() > limit
        || ((String) value).codePoints().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("Incomplete account summary");
    }
    return ((String) value).trim();
  }

  // The account is proven only when the complete profile and complete device
  // page are both present. A partial read cannot surface as a valid account.
  static AccountOverview parse(JSONObject me, JSONArray devices, String fallbackIdentity) {
    Object id = me.opt("id");
    // Only a positive integral account id is accepted; fractional or
    // non-numeric values are rejected rather than coerced.
    if (!(id instanceof Number) || ((Number) id).longValue() <= 0L
        || ((Number) id).doubleValue() != ((Number) id).longValue()
        || !"active".equals(me.opt("status")) || devices == null || devices.length() > 1000) {
      throw new IllegalArgumentException("Unconfirmed account summary");
    }
    String email = text(me, "email", 254);
    String name = text(me, "account_name", 128);
    String accountCode = text(me, "account_code", 128);
    Set<String> uniqueDevices = new HashSet<>();
    // Every device row must parse and carry a unique id.
    for (int index = 0; index < devices.length(); index++) {
      JSONObject device = devices.optJSONObject(index);
      if (device == null) throw new IllegalArgumentException("Incomplete device list");
      String deviceId = text(device, "device_id", 256);
      if (deviceId.isEmpty() || !uniqueDevices.add(deviceId)) {
        throw new IllegalArgumentException("Ambiguous device list");
      }
    }
    // Display order is email, then account name, then account code, then fallbackIdentity.
    String display = !email.isEmpty() ? email : !name.isEmpty()
        ? name : !accountCode.isEmpty() ? accountCode : fallbackIdentity;
    // The count is of distinct ids, which here equals the row count because duplicates throw.
    return new AccountOverview(display, accountCode, uniqueDevices.size());
  }
}
