// Stand-in for the device's Knox SDK class com.sec.vpn.knox.GenericVpnService (Samsung Knox SDK, not available):
// only the members the app calls. With no Knox framework it behaves as the platform's VpnService, so a
// Knox profile runs as a plain VPN.
package com.sec.vpn.knox;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

/**
 * Base of a Knox VPN service: consent, socket protection and the interface builder.
 */
public class GenericVpnService extends VpnService {

    /**
     * Returns the intent that asks for VPN consent, or null when it is already given. The profile
     * name and the two flags only matter to the Knox framework.
     */
    public static Intent prepare(Context context, String profileName, boolean flag1, boolean flag2) {
        return VpnService.prepare(context);
    }

    /**
     * Collects the interface settings and establishes the interface, as VpnService.Builder does.
     */
    public class Builder {
        private final VpnService.Builder mBuilder = ((VpnService) GenericVpnService.this).new Builder();

        public Builder addAddress(String address, int prefixLength) {
            mBuilder.addAddress(address, prefixLength);
            return this;
        }

        public Builder addDnsServer(String address) {
            mBuilder.addDnsServer(address);
            return this;
        }

        public Builder addRoute(String address, int prefixLength) {
            mBuilder.addRoute(address, prefixLength);
            return this;
        }

        public Builder addSearchDomain(String domain) {
            mBuilder.addSearchDomain(domain);
            return this;
        }

        public Builder setMtu(int mtu) {
            mBuilder.setMtu(mtu);
            return this;
        }

        public Builder setSession(String session) {
            mBuilder.setSession(session);
            return this;
        }

        public Builder setConfigureIntent(PendingIntent intent) {
            mBuilder.setConfigureIntent(intent);
            return this;
        }

        public ParcelFileDescriptor establish() {
            return mBuilder.establish();
        }
    }
}
