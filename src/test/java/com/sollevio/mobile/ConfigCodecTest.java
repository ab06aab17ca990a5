package com.sollevio.mobile;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigCodecTest {
    private static final String USER = "{id:u-1,flow:xtls-rprx-vision}";

    /**
     * The vless outbound sits second, after freedom, and carries a sockopt with an interface and
     * mark for conversion to deal with.
     */
    private static String profile(String security, String servers) {
        return "{outbounds:[{protocol:freedom},{protocol:vless,settings:{vnext:[" + servers
                + "]},streamSettings:{security:" + security + ",sockopt:{interface:wlan0,mark:7}}}]}";
    }

    private static String server(int port, String users) {
        return "{address:vpn.example,port:" + port + ",users:[" + users + "]}";
    }

    private static final String GOOD = profile("reality", server(443, USER));

    private static String link(byte[] data) {
        return "vpn://" + Base64.getUrlEncoder().encodeToString(data);
    }

    /**
     * declared is written as a big-endian int, ByteBuffer's default order, ahead of the Deflate
     * stream; GOOD is ASCII, so GOOD.length() equals its byte count and matches the inflated size.
     */
    private static String compressed(int declared) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteBuffer.allocate(4).putInt(declared).array());
        try (DeflaterOutputStream zip = new DeflaterOutputStream(out)) {
            zip.write(GOOD.getBytes());
        }
        return link(out.toByteArray());
    }

    @Test
    public void plainProfileBecomesGlobalAndroidConfig() throws Exception {
        JSONObject config = new JSONObject(ConfigCodec.forAndroid(GOOD));
        JSONObject proxy = config.getJSONArray("outbounds").getJSONObject(0);
        // After conversion the proxy outbound comes first, its flow gains the -udp443 suffix, and
        // its sockopt is emptied.
        assertEquals("xtls-rprx-vision-udp443", proxy.getJSONObject("settings").getJSONArray("vnext")
                .getJSONObject(0).getJSONArray("users").getJSONObject(0).getString("flow"));
        assertEquals(0, proxy.getJSONObject("streamSettings").getJSONObject("sockopt").length());
    }

    @Test
    public void vpnLinksAndContainersDecodeToTheSameConfig() throws Exception {
        String bare = new JSONObject(GOOD).toString();
        assertEquals(bare, ConfigCodec.decode(link(GOOD.getBytes())).toString());
        assertEquals(bare, ConfigCodec.decode(compressed(GOOD.length())).toString());
        // The container decodes from the entry holding xray_config_data, past an empty first
        // entry.
        assertEquals(bare, ConfigCodec.decode("{containers:[{},{xray_config_data:{config:'" + GOOD + "'}}]}").toString());
    }

    @Test
    public void smartModeSniffsAndRoutesDomesticTrafficDirect() throws Exception {
        JSONObject config = new JSONObject(ConfigCodec.forAndroid(GOOD, ConnectionMode.SMART));
        assertTrue(config.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing").getBoolean("enabled"));
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        // The geoip:cn rule is second-to-last among the routing rules.
        assertEquals("geoip:cn", rules.getJSONObject(rules.length() - 2).getJSONArray("ip").getString(0));
        JSONObject direct = new JSONObject(ConfigCodec.forUdpAndroid(ConnectionMode.GLOBAL)).getJSONArray("outbounds").getJSONObject(0);
        // The UDP config's first outbound uses OPENVPN_STACK_MARK as its socket mark.
        assertEquals(ConfigCodec.OPENVPN_STACK_MARK, direct.getJSONObject("streamSettings").getJSONObject("sockopt").getInt("mark"));
    }

    @Test
    public void refusesWhatItNames() throws Exception {
        // Each pair is input and exact message: empty text, unknown shape, a non-vless protocol,
        // TLS instead of REALITY, two servers, port 65536 just past the valid range, two users,
        // and declared lengths of 5 and 0.
        String[][] refused = {{"", "Invalid profile size"}, {"{x:{}}", "Unsupported profile"},
                {"{outbounds:[{protocol:vmess}]}", "Unsupported transport"},
                {profile("tls", server(443, USER)), "An authenticated REALITY transport is required"},
                {profile("reality", server(443, USER) + "," + server(443, USER)), "Invalid server"},
                {profile("reality", server(65536, USER)), "Invalid server endpoint"},
                {profile("reality", server(443, USER + "," + USER)), "Missing credentials"},
                {compressed(5), "Incomplete compressed profile"}, {compressed(0), "Invalid compressed profile"}};
        for (String[] profile : refused) {
            assertEquals(profile[1], assertThrows(IllegalArgumentException.class,
                    () -> ConfigCodec.forAndroid(profile[0], ConnectionMode.GLOBAL)).getMessage());
        }
        // The INVALID mode is refused by both the profile and the UDP conversion.
        assertThrows(IllegalArgumentException.class, () -> ConfigCodec.forAndroid(GOOD, ConnectionMode.INVALID));
        assertThrows(IllegalArgumentException.class, () -> ConfigCodec.forUdpAndroid(ConnectionMode.INVALID));
    }
}
