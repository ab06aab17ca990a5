package com.sollevio.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConfigCodec {
    /**
     * Caps decoded and inflated bytes at 1,048,576. The raw string may be up to twice that many
     * characters.
     */
    private static final int MAX = 1 << 20;
    /**
     * forUdpAndroid sets this socket mark on its direct outbound. forAndroid strips any
     * profile-supplied mark, so this is the only mark that generated configs contain.
     */
    public static final int OPENVPN_STACK_MARK = 0x47564F50;

    private ConfigCodec() {}

    public static JSONObject decode(String raw) throws Exception {
        if (raw == null || raw.length() == 0 || raw.length() > MAX * 2) {
            throw new IllegalArgumentException("Invalid profile size");
        }
        String text = raw.trim();
        if (text.startsWith("vpn://")) {
            // The decoder throws IllegalArgumentException on characters outside the URL-safe
            // alphabet.
            byte[] data = Base64.getUrlDecoder().decode(text.substring(6));
            // The compressed form is chosen only when the fifth byte is 0x78. Otherwise the
            // decoded bytes are taken as UTF-8 JSON text.
            if (data.length > 4 && data[4] == 0x78) {
                // The first four bytes form a big-endian length, so 00 00 10 00 gives 4096. It is
                // read as a long so that a high first byte cannot turn negative.
                long declared = ((long) (data[0] & 0xff) << 24)
                        | ((long) (data[1] & 0xff) << 16)
                        | ((long) (data[2] & 0xff) << 8)
                        | (data[3] & 0xffL);
                if (declared <= 0 || declared > MAX) throw new IllegalArgumentException("Invalid compressed profile");
                try (InflaterInputStream inflater = new InflaterInputStream(
                        new ByteArrayInputStream(data, 4, data.length - 4));
                        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = inflater.read(buffer)) != -1) {
                        // The check runs before each write, so the output never grows past MAX,
                        // however far the input would inflate.
                        if (out.size() + n > MAX) throw new IllegalArgumentException("Profile too large");
                        out.write(buffer, 0, n);
                    }
                    // The inflated size must equal the declared length exactly, so either a
                    // shorter or a longer result is rejected.
                    if (out.size() != declared) throw new IllegalArgumentException("Incomplete compressed profile");
                    data = out.toByteArray();
                }
            }
            if (data.length > MAX) throw new IllegalArgumentException("Profile too large");
            text = new String(data, StandardCharsets.UTF_8);
        }
        JSONObject root = new JSONObject(text);
        // The search order is: the root itself, then the nested keys on the root, then each
        // container in array order. The first hit wins.
        if (root.has("outbounds")) return root;
        JSONObject extracted = extract(root);
        if (extracted != null) return extracted;
        JSONArray containers = root.optJSONArray("containers");
        if (containers != null) {
            for (int i = 0; i < containers.length(); i++) {
                JSONObject container = containers.optJSONObject(i);
                if (container != null) {
                    extracted = extract(container);
                    if (extracted != null) return extracted;
                }
            }
        }
        throw new IllegalArgumentException("Unsupported profile");
    }

    /**
     * Tries xray_config_data, then ssxray_config_data. Inside each, it accepts the object itself
     * if it has outbounds, then a config object with outbounds, then a config string starting with
     * { parsed as JSON, and finally it recurses. A parsed string is not checked for outbounds
     * here. forAndroid later rejects one without them as Missing transport.
     */
    private static JSONObject extract(JSONObject root) throws Exception {
        for (String key : new String[]{"xray_config_data", "ssxray_config_data"}) {
            JSONObject nested = root.optJSONObject(key);
            if (nested == null) continue;
            if (nested.has("outbounds")) return nested;
            Object config = nested.opt("config");
            if (config instanceof JSONObject object && object.has("outbounds")) return object;
            if (config instanceof String string && string.startsWith("{")) return new JSONObject(string);
            JSONObject deeper = extract(nested);
            if (deeper != null) return deeper;
        }
        return null;
    }

    /**
     * Uses GLOBAL mode.
     */
    public static String forAndroid(String raw) throws Exception {
        return forAndroid(raw, ConnectionMode.GLOBAL);
    }

    public static String forAndroid(String raw, ConnectionMode mode) throws Exception {
        // A null mode, or one whose valid() is false, is rejected before the profile is decoded.
        if (mode == null || !mode.valid()) {
            throw new IllegalArgumentException("INVALID_CONNECTION_MODE");
        }
        JSONObject root = decode(raw);
        JSONArray outbounds = root.optJSONArray("outbounds");
        // More than ten outbounds is treated the same as none.
        if (outbounds == null || outbounds.length() > 10) throw new IllegalArgumentException("Missing transport");
        JSONObject transport = null;
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject candidate = outbounds.optJSONObject(i);
            if (candidate != null && "vless".equals(candidate.optString("protocol"))) {
                // The toString round trip builds a separate copy, so the edits below change the
                // returned config and not the decoded root.
                transport = new JSONObject(candidate.toString());
                break;
            }
        }
        if (transport == null) throw new IllegalArgumentException("Unsupported transport");
        // stream and every object fetched below belong to the copy, so the changes to user and
        // sockopt land in transport.
        JSONObject stream = transport.optJSONObject("streamSettings");
        if (stream == null || !"reality".equals(stream.optString("security"))) {
            throw new IllegalArgumentException("An authenticated REALITY transport is required");
        }
        JSONArray vnext = transport.getJSONObject("settings").getJSONArray("vnext");
        if (vnext.length() != 1) throw new IllegalArgumentException("Invalid server");
        JSONObject server = vnext.getJSONObject(0);
        // getInt and getString throw JSONException when a key is missing or cannot be converted,
        // so those cases fail before the endpoint check.
        int port = server.getInt("port");
        String address = server.getString("address");
        if (address.isBlank() || address.contains("/") || port < 1 || port > 65535) {
            throw new IllegalArgumentException("Invalid server endpoint");
        }
        JSONArray users = server.getJSONArray("users");
        // Exactly one user with a non-blank id is required.
        if (users.length() != 1 || users.getJSONObject(0).optString("id").isBlank()) throw new IllegalArgumentException("Missing credentials");
        JSONObject user = users.getJSONObject(0);
        // Upgrade the plain Vision flow to its UDP/443 variant.
        if ("xtls-rprx-vision".equals(user.optString("flow"))) {
            user.put("flow", "xtls-rprx-vision-udp443");
        }
        // Every rule in routedAndroid that sends traffic onward targets gv-proxy, so the outbound
        // must carry this tag.
        transport.put("tag", "gv-proxy");
        // Drops proxySettings and sendThrough, and the sockopt interface and mark, so none of them
        // carry over from the profile.
        transport.remove("proxySettings");
        transport.remove("sendThrough");
        JSONObject sockopt = stream.optJSONObject("sockopt");
        if (sockopt != null) { sockopt.remove("interface"); sockopt.remove("mark"); }
        return routedAndroid(transport, mode);
    }

    /**
     * Reuses the gv-proxy tag, so every rule aimed at the proxy sends traffic out directly with
     * OPENVPN_STACK_MARK and IPv4 resolution.
     */
    public static String forUdpAndroid(ConnectionMode mode) throws Exception {
        if (mode == null || !mode.valid()) {
            throw new IllegalArgumentException("INVALID_CONNECTION_MODE");
        }
        JSONObject direct = new JSONObject()
                .put("tag", "gv-proxy")
                .put("protocol", "freedom")
                .put("settings", new JSONObject().put("domainStrategy", "UseIPv4"))
                .put("streamSettings", new JSONObject()
                        .put("sockopt", new JSONObject().put("mark", OPENVPN_STACK_MARK)));
        return routedAndroid(direct, mode);
    }

    /**
     * In GLOBAL mode the result holds the tun inbound, the given outbound and the dns outbound,
     * with three rules in this order: port 53 from the tun goes to gv-dns, gv-dns-query traffic
     * goes to gv-proxy, and a tcp,udp catch-all goes to gv-proxy. SMART mode adds sniffing, split
     * DNS, a gv-direct outbound and domain and IP rules before the catch-all.
     */
    private static String routedAndroid(JSONObject proxyOutbound, ConnectionMode mode)
            throws Exception {
        JSONObject tunInbound = new JSONObject()
                .put("tag", "gv-tun")
                .put("protocol", "tun")
                .put("settings", new JSONObject().put("name", "gv-phone").put("mtu", 1500));
        // Sniffing is added only in SMART, the only mode whose rules match on domains.
        if (mode == ConnectionMode.SMART) {
            tunInbound.put("sniffing", new JSONObject()
                    .put("enabled", true)
                    .put("destOverride", new JSONArray().put("http").put("tls").put("quic"))
                    .put("routeOnly", true));
        }
        // GLOBAL keeps these two DNS-over-HTTPS servers. SMART replaces the servers list below.
        JSONObject dns = new JSONObject()
                .put("tag", "gv-dns-query")
                .put("queryStrategy", "UseIPv4")
                .put("servers", new JSONArray()
                        .put("https://1.1.1.1/dns-query")
                        .put("https://8.8.8.8/dns-query"));
        if (mode == ConnectionMode.SMART) {
            JSONArray foreignDomains = new JSONArray().put("geosite:geolocation-!cn");
            JSONArray explicitCnDomains = new JSONArray().put("geosite:cnexplicit");
            // Putting servers again replaces the earlier list. The new list starts from
            // priorityResolvers, adds per-domain resolvers tagged gv-dns-query or gv-dns-cn, and
            // ends with the two plain servers. hosts maps doh.pub to fixed addresses.
            dns.put("disableFallbackIfMatch", true)
                    .put("hosts", new JSONObject()
                            .put("doh.pub", new JSONArray()
                                    .put("1.12.12.12")
                                    .put("120.53.53.53")))
                    .put("servers", SmartRoutingDomains.priorityResolvers()
                            .put(new JSONObject()
                                    .put("address", "https://1.1.1.1/dns-query")
                                    .put("domains", foreignDomains)
                                    .put("tag", "gv-dns-query")
                                    .put("skipFallback", true))
                            .put(new JSONObject()
                                    .put("address", "https://8.8.8.8/dns-query")
                                    .put("domains", foreignDomains)
                                    .put("tag", "gv-dns-query")
                                    .put("skipFallback", true)
                                    .put("finalQuery", true))
                            .put(new JSONObject()
                                    .put("address", "https://223.5.5.5/dns-query")
                                    .put("domains", explicitCnDomains)
                                    .put("tag", "gv-dns-cn")
                                    .put("skipFallback", true))
                            .put(new JSONObject()
                                    .put("address", "https://doh.pub/dns-query")
                                    .put("domains", explicitCnDomains)
                                    .put("tag", "gv-dns-cn")
                                    .put("skipFallback", true))
                            .put("https://1.1.1.1/dns-query")
                            .put("https://8.8.8.8/dns-query"));
        }
        JSONObject dnsOutbound = new JSONObject()
                .put("tag", "gv-dns")
                .put("protocol", "dns");
        JSONArray rules = new JSONArray()
                .put(new JSONObject()
                        .put("type", "field")
                        .put("inboundTag", new JSONArray().put("gv-tun"))
                        .put("network", "tcp,udp")
                        .put("port", "53")
                        .put("outboundTag", "gv-dns"));
        // Only in SMART: TCP 443 traffic tagged gv-dns-cn goes to gv-direct, while the next rule
        // sends gv-dns-query traffic through gv-proxy.
        if (mode == ConnectionMode.SMART) {
            rules.put(new JSONObject()
                    .put("type", "field")
                    .put("inboundTag", new JSONArray().put("gv-dns-cn"))
                    .put("network", "tcp")
                    .put("port", "443")
                    .put("outboundTag", "gv-direct"));
        }
        rules.put(new JSONObject()
                .put("type", "field")
                .put("inboundTag", new JSONArray().put("gv-dns-query"))
                .put("outboundTag", "gv-proxy"));

        JSONArray outbounds = new JSONArray().put(proxyOutbound).put(dnsOutbound);
        // The gv-direct outbound exists only in SMART, so every rule that targets it is also added
        // only here.
        if (mode == ConnectionMode.SMART) {
            JSONObject directOutbound = new JSONObject()
                    .put("tag", "gv-direct")
                    .put("protocol", "freedom")
                    .put("settings", new JSONObject().put("domainStrategy", "UseIPv4"));
            outbounds.put(directOutbound);
            // The domain lists are added in this order: protectedForeign to the proxy,
            // domesticAssets direct, then the broad geosite lists, then geoip:cn direct.
            rules.put(new JSONObject()
                    .put("type", "field")
                    .put("domain", SmartRoutingDomains.protectedForeign())
                    .put("outboundTag", "gv-proxy"));
            rules.put(new JSONObject()
                    .put("type", "field")
                    .put("domain", SmartRoutingDomains.domesticAssets())
                    .put("outboundTag", "gv-direct"));
            rules.put(new JSONObject()
                    .put("type", "field")
                    .put("domain", new JSONArray().put("geosite:geolocation-!cn"))
                    .put("outboundTag", "gv-proxy"));
            rules.put(new JSONObject()
                    .put("type", "field")
                    .put("domain", new JSONArray().put("geosite:cnexplicit"))
                    .put("outboundTag", "gv-direct"));
            rules.put(new JSONObject()
                    .put("type", "field")
                    .put("ip", new JSONArray().put("geoip:cn"))
                    .put("outboundTag", "gv-direct"));
        }
        // This catch-all is appended last in both modes. In GLOBAL it follows only the two DNS
        // rules.
        rules.put(new JSONObject()
                .put("type", "field")
                .put("network", "tcp,udp")
                .put("outboundTag", "gv-proxy"));

        // Routing uses IPOnDemand in SMART and AsIs otherwise. Logging is off, and policy turns on
        // outbound uplink and downlink counters.
        return new JSONObject()
                .put("log", new JSONObject().put("loglevel", "none"))
                .put("inbounds", new JSONArray().put(tunInbound))
                .put("outbounds", outbounds)
                .put("dns", dns)
                .put("routing", new JSONObject()
                        .put("domainStrategy", mode == ConnectionMode.SMART ? "IPOnDemand" : "AsIs")
                        .put("rules", rules))
                .put("stats", new JSONObject())
                .put("policy", new JSONObject().put("system", new JSONObject()
                        .put("statsOutboundUplink", true)
                        .put("statsOutboundDownlink", true)))
                .toString();
    }

}
