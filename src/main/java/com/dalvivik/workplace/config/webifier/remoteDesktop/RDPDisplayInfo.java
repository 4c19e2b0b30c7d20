/*
 * Carries the screen and image settings for a remote session, starting from fixed defaults in the
 * constructor. Every setter takes a string, as read from configuration text, and converts it.
 * Numeric setters parse with Integer.parseInt, and flag setters accept either a number (non-zero
 * is true) or a word read by Boolean.parseBoolean. Getters return the converted typed values.
 */
package com.dalvivik.workplace.config.webifier.remoteDesktop;

public class RDPDisplayInfo {

    private int horizontal;
    private int vertical;
    private int colorDepth;
    private boolean connectionBar;
    private boolean multipleMonitors;
    private boolean remoteApplication;

    private String encoding;
    private int compressionLevel;
    private int jpegImageQuality;
    private String cursorUpdates;
    private boolean useCopyRect;
    private boolean restrictedColors;
    private boolean viewOnly;
    private boolean shareDesktop;

    /**
     * These defaults hold for any setting whose setter is never called: 1024 by 768 at colour
     * depth 16, connection bar on, single monitor, no remote application, "Tight" encoding,
     * compression 7, JPEG quality 6, cursor updates "Enable", copy-rect on, full colours,
     * interactive and shared.
     */
    public RDPDisplayInfo() {
        this.horizontal = 1024;
        this.vertical = 768;
        this.colorDepth = 16;
        this.connectionBar = true;
        this.multipleMonitors = false;
        this.remoteApplication = false;

        this.encoding = "Tight";
        this.compressionLevel = 7;
        this.jpegImageQuality = 6;
        this.cursorUpdates = "Enable";
        this.useCopyRect = true;
        this.restrictedColors = false;
        this.viewOnly = false;
        this.shareDesktop = true;
    }

    public int getHorizontal() {
        return this.horizontal;
    }

    /**
     * Integer.parseInt accepts only an optional sign and digits, so "1280" sets 1280 while
     * "1280px", " 1280" or null throw NumberFormatException and leave the old value in place.
     */
    public void setHorizontal(String horizontal) {
        this.horizontal = Integer.parseInt(horizontal);
    }

    public int getVertical() {
        return this.vertical;
    }

    public void setVertical(String vertical) {
        this.vertical = Integer.parseInt(vertical);
    }

    public int getColorDepth() {
        return this.colorDepth;
    }

    /**
     * The value is stored as parsed with no range check, so "0" or "-8" are kept as given.
     */
    public void setColorDepth(String colorDepth) {
        this.colorDepth = Integer.parseInt(colorDepth);
    }

    public boolean isConnectionBar() {
        return this.connectionBar;
    }

    /**
     * A numeric string is tried first: "0" gives false and "1" or "-2" give true. When parsing
     * fails the text goes to Boolean.parseBoolean, so "true" in any letter case gives true, while
     * "yes", "" or null give false.
     */
    public void setConnectionBar(String connectionBar) {
        try {
            this.connectionBar = Integer.parseInt(connectionBar) != 0;
        } catch (NumberFormatException e) {
            this.connectionBar = Boolean.parseBoolean(connectionBar);
        }
    }

    public boolean isMultipleMonitors() {
        return this.multipleMonitors;
    }

    public void setMultipleMonitors(String multipleMonitors) {
        try {
            this.multipleMonitors = Integer.parseInt(multipleMonitors) != 0;
        } catch (NumberFormatException e) {
            this.multipleMonitors = Boolean.parseBoolean(multipleMonitors);
        }
    }

    public boolean isRemoteApplication() {
        return this.remoteApplication;
    }

    public void setRemoteApplication(String remoteApplication) {
        try {
            this.remoteApplication = Integer.parseInt(remoteApplication) != 0;
        } catch (NumberFormatException e) {
            this.remoteApplication = Boolean.parseBoolean(remoteApplication);
        }
    }

    public String getEncoding() {
        return this.encoding;
    }

    /**
     * Stored exactly as given with no check against known encodings, so null is kept as well.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getCompressionLevel() {
        return this.compressionLevel;
    }

    /**
     * Parsed like the other numeric settings and kept without clamping, so "12" is stored as 12
     * even though the default is 7.
     */
    public void setCompressionLevel(String compressionLevel) {
        this.compressionLevel = Integer.parseInt(compressionLevel);
    }

    public int getJpegImageQuality() {
        return this.jpegImageQuality;
    }

    /**
     * A non-numeric string throws NumberFormatException and the default of 6 stays.
     */
    public void setJpegImageQuality(String jpegImageQuality) {
        this.jpegImageQuality = Integer.parseInt(jpegImageQuality);
    }

    public String getCursorUpdates() {
        return this.cursorUpdates;
    }

    public void setCursorUpdates(String cursorUpdates) {
        this.cursorUpdates = cursorUpdates;
    }

    public boolean isUseCopyRect() {
        return this.useCopyRect;
    }

    public void setUseCopyRect(String useCopyRect) {
        try {
            this.useCopyRect = Integer.parseInt(useCopyRect) != 0;
        } catch (NumberFormatException e) {
            this.useCopyRect = Boolean.parseBoolean(useCopyRect);
        }
    }

    public boolean isRestrictedColors() {
        return this.restrictedColors;
    }

    public void setRestrictedColors(String restrictedColors) {
        try {
            this.restrictedColors = Integer.parseInt(restrictedColors) != 0;
        } catch (NumberFormatException e) {
            this.restrictedColors = Boolean.parseBoolean(restrictedColors);
        }
    }

    public boolean isViewOnly() {
        return this.viewOnly;
    }

    /**
     * Uses the same number-then-word conversion as the other flags, so "0" and "false" both turn
     * view-only off.
     */
    public void setViewOnly(String viewOnly) {
        try {
            this.viewOnly = Integer.parseInt(viewOnly) != 0;
        } catch (NumberFormatException e) {
            this.viewOnly = Boolean.parseBoolean(viewOnly);
        }
    }

    public boolean isShareDesktop() {
        return this.shareDesktop;
    }

    public void setShareDesktop(String shareDesktop) {
        try {
            this.shareDesktop = Integer.parseInt(shareDesktop) != 0;
        } catch (NumberFormatException e) {
            this.shareDesktop = Boolean.parseBoolean(shareDesktop);
        }
    }

    @Override
    public String toString() {

        // Lists every field as name=value separated by commas, in declaration order, printing the
        // converted values rather than the original strings.
        StringBuilder builder = new StringBuilder();

        builder.append("horizontal=").append(horizontal);
        builder.append(", vertical=").append(vertical);
        builder.append(", colorDepth=").append(colorDepth);
        builder.append(", connectionBar=").append(connectionBar);
        builder.append(", multipleMonitors=").append(multipleMonitors);
        builder.append(", remoteApplication=").append(remoteApplication);
        builder.append(", encoding=").append(encoding);
        builder.append(", compressionLevel=").append(compressionLevel);
        builder.append(", jpegImageQuality=").append(jpegImageQuality);
        builder.append(", cursorUpdates=").append(cursorUpdates);
        builder.append(", useCopyRect=").append(useCopyRect);
        builder.append(", restrictedColors=").append(restrictedColors);
        builder.append(", viewOnly=").append(viewOnly);
        builder.append(", shareDesktop=").append(shareDesktop);

        return builder.toString();
    }
}
