/*
 * Collects the browser names and browser IDs of a server farm in two separate lists that keep
 * insertion order and allow duplicates. Only the browser names can be read back, through
 * getBrowsers or toString.
 */
package com.dalvivik.workplace.config.webifier.remoteDesktop;

import java.util.ArrayList;
import java.util.List;

public class ServerFarmConfig {

    public static final String CITRIX_FARM_ID = "ICAF";
    public static final String VMWARE_FARM_ID = "VIEWF";

    private final List<String> browsers = new ArrayList<>();
    private final List<String> browserIDs = new ArrayList<>();

    /**
     * Only adds the value to the browser ID list; a second call adds another entry rather than
     * replacing the first.
     */
    public void setRefId(final String refId) {

        this.addBrowserID(refId);
    }

    public void addBrowserID(final String browserId) {

        this.browserIDs.add(browserId);
    }

    public void addBrowser(String browser) {

        this.browsers.add(browser);
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this object.
     */
    public List<String> getBrowsers() {

        return browsers;
    }

    @Override
    public String toString() {

        final StringBuilder builder = new StringBuilder();

        // Each browser is followed by ", ", so the result ends with that separator, and an empty
        // list gives "".
        for (Object browser : this.browsers) {
            builder.append(browser).append(", ");
        }

        return builder.toString();
    }
}
