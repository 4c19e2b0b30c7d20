/*
 * reply builds the JSON of a successful wgconnection answer. The first test feeds it, with an
 * endpoint host and port, to SraServerParams, then checks the Config's interface, peer and
 * userspace text, the routes, and per-peer Statistics. The second test changes one field at a time
 * to a bad value and expects a BadConfigException with a message.
 */
package com.dalvivik.wireguard.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvivik.sra.service.SraServerParams;
import com.dalvivik.wireguard.crypto.Key;
import com.dalvivik.wireguard.util.Statistics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The WireGuard settings that SraServerParams builds from a parameters reply (GET /cgi-bin/wgconnection). */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private static final String CLIENT_KEY = "dwdtCnMYpX08FsFyUbJmRd9ML4frwJkqsXf7pR25LCo=";
    private static final String SERVER_KEY = "3p7bfXt9wbTTW2HC7OQ1Nz+DQ8hbeGdNrfx+FG+IK08=";

    private static JSONObject reply() throws Exception {
        return new JSONObject().put("status", "Succeed").put("clientPrivateKey", CLIENT_KEY)
                .put("serverPublicKey", SERVER_KEY).put("clientIPv4", "10.8.0.2").put("clientIPv6", "fd00:8::2")
                .put("dns", "10.8.0.53,0.0.0.0").put("allowedIPsv4", "10.8.0.0/24,192.168.50.0/24")
                .put("allowedIPsv6", "fd00:8::/64").put("domainSuffixes", "corp.example")
                .put("persistentKeepAlive", "25").put("serverPort", "51820");
    }

    @Test
    public void replyGivesAddressesAllowedIpsEndpointAndSettingsText() throws Exception {
        SraServerParams params = new SraServerParams(reply(), "127.0.0.1", "51820");
        Config config = params.getWireGuardConfig();
        // Client addresses get host prefixes, /32 for IPv4 and /128 for IPv6, and IPv6 prints
        // uncompressed.
        assertEquals("[10.8.0.2/32, fd00:8:0:0:0:0:0:2/128]", config.getInterface().getAddresses().toString());
        assertEquals("[/10.8.0.53]", config.getInterface().getDnsServers().toString());
        // Allowed IPs list the IPv4 routes, then the IPv6 route, then the DNS server as a /32.
        assertEquals("[10.8.0.0/24, 192.168.50.0/24, fd00:8:0:0:0:0:0:0/64, 10.8.0.53/32]",
                config.getPeers().get(0).getAllowedIps().toString());
        // The routes list the IPv6 route first, then the IPv4 routes, and leave out the DNS /32
        // that the allowed IPs carry.
        assertEquals("[fd00:8::/64, 10.8.0.0/24, 192.168.50.0/24]", params.getRoutes().toString());
        // Keys given in Base64 appear as hex in the userspace text, and the keepalive of 25 comes
        // from the reply.
        assertEquals("private_key=7707424a079a42c75475c4f8a03391df5bd0a774af47a81c34a6d18b90bf13eb\n"
                + "replace_peers=true\n"
                + "public_key=de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f\n"
                + "endpoint=127.0.0.1:51820\n"
                + "persistent_keepalive_interval=25\n"
                + "allowed_ip=10.8.0.0/24\nallowed_ip=192.168.50.0/24\n"
                + "allowed_ip=fd00:8:0:0:0:0:0:0/64\nallowed_ip=10.8.0.53/32\n", config.toWgUserspaceString());

        // Per-peer counters, as SraVpnServiceImpl fills them from the tunnel's dump: a peer read again replaces its own.
        Statistics stats = new Statistics();
        stats.add(Key.fromBase64(SERVER_KEY), 100, 10);
        stats.add(Key.fromBase64(CLIENT_KEY), 5, 7);
        // The second add for the server key replaces 100/10 with 300/30, so rx is 300+5=305 and tx
        // is 30+7=37.
        stats.add(Key.fromBase64(SERVER_KEY), 300, 30);
        assertEquals(305, stats.totalRx());
        assertEquals(37, stats.totalTx());
    }

    @Test
    public void malformedKeyOrAddressIsRefused() throws Exception {
        // The cases are: a key too short, a character outside Base64, an octet of 300, a host name
        // instead of an address, prefixes of 33 and 129, a non-numeric keepalive, and a port above
        // 65535.
        String[][] bad = {{"serverPublicKey", "3p7bfXt9wbTTW2HC7OQ1Nz+DQ8hbeGdNrfx+FG+IK0"},
                {"clientPrivateKey", "!wdtCnMYpX08FsFyUbJmRd9ML4frwJkqsXf7pR25LCo="},
                {"clientIPv4", "10.8.0.300"}, {"clientIPv4", "vpn.example"},
                {"allowedIPsv4", "10.8.0.0/33"}, {"allowedIPsv6", "fd00:8::/129"},
                {"persistentKeepAlive", "often"}, {"serverPort", "70000"}};
        for (String[] b : bad) {
            try {
                // A fresh reply is built for each case, so only the one named field is bad.
                new SraServerParams(reply().put(b[0], b[1]), "127.0.0.1", "51820");
                fail(b[0] + "=" + b[1] + " accepted");
            } catch (BadConfigException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().length() > 0);
            }
        }
    }
}
