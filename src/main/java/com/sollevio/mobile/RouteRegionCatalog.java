/*
 * Lists, in the fixed order of a region table, the region codes that no active route covers yet.
 */
package com.sollevio.mobile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class RouteRegionCatalog {
  private static final String[] REGIONS = {
    "JP", "SG", "HK", "TW", "KR", "TH", "MY", "ID", "PH", "VN", "IN", "US", "CA", "MX",
    "GB", "DE", "FR", "NL", "CH", "SE", "NO", "FI", "IT", "ES", "IE", "PL", "AT", "BE",
    "DK", "PT", "CZ", "HU", "RO", "BG", "GR", "IS", "LU", "HR", "CY", "EE", "LT", "LV",
    "AU", "NZ", "AE", "TR", "IL", "SA", "BR", "AR", "CL", "CO", "PE", "CR", "ZA", "EG",
    "KE", "MA"
  };

  private RouteRegionCatalog() {
  }

  /**
   * Collects each active route's country into a set, then keeps the REGIONS entries missing from
   * it. Matching is exact and case-sensitive, so a route with country "jp" still leaves "JP"
   * planned. An empty list returns every region, and the result is unmodifiable.
   */
  static List<String> plannedAfter(List<RouteCandidates.Route> active) {
    Set<String> ready = new HashSet<>();
    for (RouteCandidates.Route route : active) ready.add(route.country);
    List<String> planned = new ArrayList<>();
    for (String region : REGIONS) if (!ready.contains(region)) planned.add(region);
    return List.copyOf(planned);
  }
}
