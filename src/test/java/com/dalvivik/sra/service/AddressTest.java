/*
 * read wraps a reply body in an HttpsURLConnection that always answers 200, with no headers,
 * cipher or certificates, so SraServerParams parses the text without any network. The first test
 * reads IPv4 and IPv6 routes written in mask, prefix and bare-address forms. The second builds
 * Address values from an address and a prefix length, as a device's link address gives them.
 */
package com.dalvivik.sra.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/** Routes and masks: the SSL VPN parameters reply read by SraServerParams, and the masks DeviceInfoActivity shows. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    private static SraServerParams read(String body) throws Exception {
        // The URL is null; only the overridden methods are called by the parsing.
        return new SraServerParams(new HttpsURLConnection(null) {
            @Override public int getResponseCode() { return 200; }
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }
            @Override public String getHeaderField(String name) { return null; }
            @Override public String getCipherSuite() { return null; }
            @Override public Certificate[] getLocalCertificates() { return null; }
            @Override public Certificate[] getServerCertificates() { return null; }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() { }
        });
    }

    @Test
    public void routesInMaskAndPrefixFormsForIpv4AndIpv6() throws Exception {
        // Each Route line holds comma-separated entries, and the leading "<html>" line comes
        // before the key = value lines.
        SraServerParams params = read("<html>\nSessionId = s1\n"
                + "Route = 10.0.0.0/255.255.255.0,192.168.4.0/22,10.9.9.9\n"
                + "Ipv6Route = fd00::/64,fd01::/ffff:ffff:ffff:ffff:ffff:ffff:ffff:0,fd02::1\n"
                + "pppFrameEncoded = 0\n");
        List<String> routes = new ArrayList<>();
        for (Address a : params.getRoutes()) {
            routes.add(a + " " + a.toStringWithSubnetMask() + " " + a.ismIsIpv4());
        }
        assertEquals("[10.0.0.0/24 10.0.0.0/255.255.255.0 true, "
                + "192.168.4.0/22 192.168.4.0/255.255.252.0 true, "
                + "10.9.9.9/32 10.9.9.9/255.255.255.255 true, "
                + "fd00::/64 fd00::/ffff:ffff:ffff:ffff:0:0:0:0 false, "
                + "fd01::/112 fd01::/ffff:ffff:ffff:ffff:ffff:ffff:ffff:0 false, "
                + "fd02::1/128 fd02::1/ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff false]", routes.toString());
    }

    @Test
    public void maskOfALinkPrefix() {
        // As DeviceInfoActivity builds it from a LinkAddress
        assertEquals("255.255.240.0", new Address("172.16.5.4", 20).getSubnetMaskString());
        assertEquals("0.0.0.0", new Address("0.0.0.0", 0).getSubnetMaskString());
        // 60 bits fill three 16-bit groups (48 bits) and 12 bits of the fourth group, giving fff0;
        // the remaining groups are 0.
        assertEquals("ffff:ffff:ffff:fff0:0:0:0:0", new Address("2001:db8::1", 60).getSubnetMaskString());
    }
}
