/*
 * Builds JSON fragments for a DNS routing config: a fixed list of foreign "domain:" entries,
 * regexp patterns for domestic asset hosts, and resolver entries that bind each list to a pair of
 * DNS-over-HTTPS servers. Every call builds new arrays, so callers may modify what they receive.
 */
package com.sollevio.mobile;

import org.json.JSONArray;
import org.json.JSONObject;

final class SmartRoutingDomains {
    private SmartRoutingDomains() {}

    static JSONArray protectedForeign() {
        JSONArray domains = new JSONArray();
        domains.put("domain:accountkit.com");
        domains.put("domain:chatgpt.com");
        domains.put("domain:cloudflare-dns.com");
        domains.put("domain:dns.google");
        domains.put("domain:facebook.com");
        domains.put("domain:facebook.net");
        domains.put("domain:fastspring.com");
        domains.put("domain:fb.com");
        domains.put("domain:fb.watch");
        domains.put("domain:fbcdn-video.net");
        domains.put("domain:fbcdn.com");
        domains.put("domain:fbcdn.net");
        domains.put("domain:fbsbx.com");
        domains.put("domain:ggpht.com");
        domains.put("domain:google.com");
        domains.put("domain:googleapis.com");
        domains.put("domain:googleusercontent.com");
        domains.put("domain:googlevideo.com");
        domains.put("domain:gvt1.com");
        domains.put("domain:gvt2.com");
        domains.put("domain:m.me");
        domains.put("domain:messenger.com");
        domains.put("domain:openai.com");
        domains.put("domain:paddle.com");
        domains.put("domain:paypal.com");
        domains.put("domain:paypalobjects.com");
        domains.put("domain:stripe.com");
        domains.put("domain:stripe.network");
        domains.put("domain:tello.com");
        domains.put("domain:service-provider.example");
        domains.put("domain:youtube-nocookie.com");
        domains.put("domain:youtube.com");
        domains.put("domain:youtube.googleapis.com");
        domains.put("domain:youtubei.googleapis.com");
        domains.put("domain:ytimg.com");
        return domains;
    }

    /**
     * The first pattern needs a label before "awsdns-cn-" and exactly two digits. For example,
     * "a.awsdns-cn-07.net" matches, but "awsdns-cn-7.net" does not.
     */
    static JSONArray domesticAssets() {
        return new JSONArray()
            .put("regexp:.+\\.awsdns-cn-[0-9][0-9]\\.(biz|com|net|top)$")
            .put("regexp:.+\\.awsdns-cn-[0-9][a-e0-9]\\.cn$")
            .put("regexp:^.+-mihayo\\.akamaized\\.net$");
    }

    /**
     * Produces four entries in order: primary then secondary for the foreign list tagged
     * "gv-dns-query", then the same for the domestic list tagged "gv-dns-cn".
     */
    static JSONArray priorityResolvers() throws Exception {
        JSONArray resolvers = new JSONArray();
        pair(resolvers, protectedForeign(), "gv-dns-query",
            "https://1.1.1.1/dns-query",
            "https://8.8.8.8/dns-query");
        pair(resolvers, domesticAssets(), "gv-dns-cn",
            "https://223.5.5.5/dns-query",
            "https://doh.pub/dns-query");
        return resolvers;
    }

    /**
     * Both entries share one tag, the same domains array and skipFallback. Only the secondary is
     * marked finalQuery.
     */
    private static void pair(JSONArray resolvers, JSONArray domains, String tag,
            String primary, String secondary) throws Exception {
        resolvers.put(new JSONObject().put("address", primary).put("domains", domains)
            .put("tag", tag).put("skipFallback", true));
        resolvers.put(new JSONObject().put("address", secondary).put("domains", domains)
            .put("tag", tag).put("skipFallback", true)
            .put("finalQuery", true));
    }
}
