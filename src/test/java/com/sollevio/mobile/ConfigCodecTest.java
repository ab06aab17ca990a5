package com.sollevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigCodecTest {
    private static final String USER = "{\"id\":\"u-1\",\"flow\":\"xtls-rprx-vision\"}";

    private static String profile(String security, String servers) {
        return "{\"outbounds\":[{\"protocol\":\"freedom\"},{\"protocol\":\"vless\",\"proxySettings\":{},"
                + "\"settings\":{\"vnext\":[" + servers + "]},\"streamSettings\":{\"security\":\""
                + security + "\",\"sockopt\":{\"interface\":\"wlan0\",\"mark\":7,\"tcpFastOpen\":true}}}]}";
    }

    private static String server(int port, String users) {
        return "{\"address\":\"vpn.example\",\"port\":" + port + ",\"users\":[" + users + "]}";
    }

    private static final String GOOD = profile("reality", server(443, USER));

    private static String link(byte[] data) {
        return "vpn://" + Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static String compressed(String json, int declared) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteBuffer.allocate(4).putInt(declared).array());
        try (DeflaterOutputStream zip = new DeflaterOutputStream(out)) {
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return link(out.toByteArray());
    }

    @Test
    public void plainProfileBecomesGlobalAndroidConfig() throws Exception {
        JSONObject config = new JSONObject(ConfigCodec.forAndroid(GOOD));
        JSONObject proxy = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("gv-proxy", proxy.getString("tag"));
        assertFalse(proxy.has("proxySettings"));
        assertEquals("xtls-rprx-vision-udp443", proxy.getJSONObject("settings").getJSONArray("vnext")
                .getJSONObject(0).getJSONArray("users").getJSONObject(0).getString("flow"));
        assertEquals("{\"tcpFastOpen\":true}",
                proxy.getJSONObject("streamSettings").getJSONObject("sockopt").toString());
        assertEquals(2, config.getJSONArray("outbounds").length());
        assertFalse(config.getJSONArray("inbounds").getJSONObject(0).has("sniffing"));
        assertEquals("AsIs", config.getJSONObject("routing").getString("domainStrategy"));
    }

    @Test
    public void vpnLinksAndContainersDecodeToTheSameConfig() throws Exception {
        String bare = new JSONObject(GOOD).toString();
        assertEquals(bare, ConfigCodec.decode(link(GOOD.getBytes(StandardCharsets.UTF_8))).toString());
        assertEquals(bare, ConfigCodec.decode(compressed(GOOD, GOOD.getBytes(StandardCharsets.UTF_8).length)).toString());
        String container = new JSONObject().put("containers", new JSONArray().put(new JSONObject())
                .put(new JSONObject().put("xray_config_data", new JSONObject().put("config", GOOD)))).toString();
        assertEquals(bare, ConfigCodec.decode(container).toString());
        assertEquals(bare, ConfigCodec.decode(new JSONObject().put("ssxray_config_data",
                new JSONObject().put("config", new JSONObject(GOOD))).toString()).toString());
    }

    @Test
    public void smartModeSniffsAndRoutesDomesticTrafficDirect() throws Exception {
        JSONObject config = new JSONObject(ConfigCodec.forAndroid(GOOD, ConnectionMode.SMART));
        assertTrue(config.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing").getBoolean("enabled"));
        assertEquals("gv-direct", config.getJSONArray("outbounds").getJSONObject(2).getString("tag"));
        assertEquals("IPOnDemand", config.getJSONObject("routing").getString("domainStrategy"));
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        assertEquals("gv-dns", rules.getJSONObject(0).getString("outboundTag"));
        assertEquals("geoip:cn", rules.getJSONObject(rules.length() - 2).getJSONArray("ip").getString(0));
        assertEquals("gv-proxy", rules.getJSONObject(rules.length() - 1).getString("outboundTag"));
        JSONArray servers = config.getJSONObject("dns").getJSONArray("servers");
        assertEquals("gv-dns-query", servers.getJSONObject(0).getString("tag"));
        assertTrue(servers.getJSONObject(1).getBoolean("finalQuery"));
        assertEquals("https://223.5.5.5/dns-query", servers.getJSONObject(2).getString("address"));

        JSONObject udp = new JSONObject(ConfigCodec.forUdpAndroid(ConnectionMode.GLOBAL));
        JSONObject direct = udp.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("freedom", direct.getString("protocol"));
        assertEquals(ConfigCodec.OPENVPN_STACK_MARK,
                direct.getJSONObject("streamSettings").getJSONObject("sockopt").getInt("mark"));
    }

    private static void refused(String raw, ConnectionMode mode, String message) {
        try {
            ConfigCodec.forAndroid(raw, mode);
            fail(message);
        } catch (Exception expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void refusesWhatItNames() throws Exception {
        refused(GOOD, ConnectionMode.INVALID, "INVALID_CONNECTION_MODE");
        refused(GOOD, null, "INVALID_CONNECTION_MODE");
        refused("", ConnectionMode.GLOBAL, "Invalid profile size");
        refused("{\"x\":{}}", ConnectionMode.GLOBAL, "Unsupported profile");
        refused("{\"outbounds\":[{\"protocol\":\"vmess\"}]}", ConnectionMode.GLOBAL, "Unsupported transport");
        refused(profile("tls", server(443, USER)), ConnectionMode.GLOBAL,
                "An authenticated REALITY transport is required");
        refused(profile("reality", server(443, USER) + "," + server(443, USER)), ConnectionMode.GLOBAL, "Invalid server");
        refused(profile("reality", server(65536, USER)), ConnectionMode.GLOBAL, "Invalid server endpoint");
        refused(profile("reality", server(443, USER + "," + USER)), ConnectionMode.GLOBAL, "Missing credentials");
        refused(profile("reality", server(443, "{\"id\":\" \"}")), ConnectionMode.GLOBAL, "Missing credentials");
        refused(compressed(GOOD, 5), ConnectionMode.GLOBAL, "Incomplete compressed profile");
        refused(compressed(GOOD, 0), ConnectionMode.GLOBAL, "Invalid compressed profile");
        refused(compressed(GOOD, (1 << 20) + 1), ConnectionMode.GLOBAL, "Invalid compressed profile");
        try {
            ConfigCodec.forUdpAndroid(ConnectionMode.INVALID);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("INVALID_CONNECTION_MODE", expected.getMessage());
        }
    }
}
