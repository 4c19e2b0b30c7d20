/*
 * Records which local client resources a remote session may use: drives, printers, clipboard,
 * audio playback and recording, camera, smart cards, plug-and-play devices and ports. Each
 * resource is one boolean that starts from a constructor default. Its setter takes a string that
 * is read first as an integer (non-zero is true) and otherwise as a boolean word.
 */
package com.dalvivik.workplace.config.webifier.remoteDesktop;

public class RDPLocalResRedirectInfo {

    private boolean localDriveAccess;
    private boolean localPrinterAccess;
    private boolean clipboardMapping;
    private boolean audioRedirection;
    private boolean audioRecording;
    private boolean localCameraAccess;
    private boolean localSmartCardAccess;
    private boolean localPlugAndPlayAccess;
    private boolean localPortAccess;

    /**
     * Only clipboard mapping starts enabled; every other resource stays off unless its setter
     * turns it on.
     */
    public RDPLocalResRedirectInfo() {
        this.localDriveAccess = false;
        this.localPrinterAccess = false;
        this.clipboardMapping = true;
        this.audioRedirection = false;
        this.audioRecording = false;
        this.localCameraAccess = false;
        this.localSmartCardAccess = false;
        this.localPlugAndPlayAccess = false;
        this.localPortAccess = false;
    }

    /**
     * Reads the value written by setLocalDriveAccess; this getter and the printer getter end in
     * "Accessible", so their names do not match their setters.
     */
    public boolean isLocalDriveAccessible() {
        return this.localDriveAccess;
    }

    /**
     * "1" or "5" enable drive access and "0" disables it; a non-number such as "TRUE" falls
     * through to Boolean.parseBoolean, which ignores case. Any other word, an empty string or null
     * gives false and does not raise an error.
     */
    public void setLocalDriveAccess(String localDriveAccess) {
        try {
            this.localDriveAccess = Integer.parseInt(localDriveAccess) != 0;
        } catch (NumberFormatException e) {
            this.localDriveAccess = Boolean.parseBoolean(localDriveAccess);
        }
    }

    public boolean isLocalPrinterAccessible() {
        return this.localPrinterAccess;
    }

    /**
     * Same conversion as the drive setting; "-1" counts as non-zero and so enables printer access.
     */
    public void setLocalPrinterAccess(String localPrinterAccess) {
        try {
            this.localPrinterAccess = Integer.parseInt(localPrinterAccess) != 0;
        } catch (NumberFormatException e) {
            this.localPrinterAccess = Boolean.parseBoolean(localPrinterAccess);
        }
    }

    public boolean isClipboardMapping() {
        return this.clipboardMapping;
    }

    /**
     * Since the default is true, a value of "0" or "false" is needed to turn clipboard mapping
     * off; an unreadable word such as "off" also yields false.
     */
    public void setClipboardMapping(String clipboardMapping) {
        try {
            this.clipboardMapping = Integer.parseInt(clipboardMapping) != 0;
        } catch (NumberFormatException e) {
            this.clipboardMapping = Boolean.parseBoolean(clipboardMapping);
        }
    }

    public boolean isAudioRedirection() {
        return this.audioRedirection;
    }

    public void setAudioRedirection(String audioRedirection) {
        try {
            this.audioRedirection = Integer.parseInt(audioRedirection) != 0;
        } catch (NumberFormatException e) {
            this.audioRedirection = Boolean.parseBoolean(audioRedirection);
        }
    }

    public boolean isAudioRecording() {
        return this.audioRecording;
    }

    /**
     * Changes only the recording flag; there is no link to audioRedirection, so each can be on
     * while the other is off.
     */
    public void setAudioRecording(String audioRecording) {
        try {
            this.audioRecording = Integer.parseInt(audioRecording) != 0;
        } catch (NumberFormatException e) {
            this.audioRecording = Boolean.parseBoolean(audioRecording);
        }
    }

    public boolean isLocalCameraAccess() {
        return this.localCameraAccess;
    }

    public void setLocalCameraAccess(String localCameraAccess) {
        try {
            this.localCameraAccess = Integer.parseInt(localCameraAccess) != 0;
        } catch (NumberFormatException e) {
            this.localCameraAccess = Boolean.parseBoolean(localCameraAccess);
        }
    }

    public boolean isLocalSmartCardAccess() {
        return this.localSmartCardAccess;
    }

    public void setLocalSmartCardAccess(String localSmartCardAccess) {
        try {
            this.localSmartCardAccess = Integer.parseInt(localSmartCardAccess) != 0;
        } catch (NumberFormatException e) {
            this.localSmartCardAccess = Boolean.parseBoolean(localSmartCardAccess);
        }
    }

    public boolean isLocalPlugAndPlayAccess() {
        return this.localPlugAndPlayAccess;
    }

    public void setLocalPlugAndPlayAccess(String localPlugAndPlayAccess) {
        try {
            this.localPlugAndPlayAccess = Integer.parseInt(localPlugAndPlayAccess) != 0;
        } catch (NumberFormatException e) {
            this.localPlugAndPlayAccess = Boolean.parseBoolean(localPlugAndPlayAccess);
        }
    }

    public boolean isLocalPortAccess() {
        return this.localPortAccess;
    }

    public void setLocalPortAccess(String localPortAccess) {
        try {
            this.localPortAccess = Integer.parseInt(localPortAccess) != 0;
        } catch (NumberFormatException e) {
            this.localPortAccess = Boolean.parseBoolean(localPortAccess);
        }
    }

    @Override
    public String toString() {

        // Prints all nine flags as name=value pairs joined by commas, in the order the fields are
        // declared.
        StringBuilder builder = new StringBuilder();

        builder.append("localDriveAccess=").append(localDriveAccess);
        builder.append(", localPrinterAccess=").append(localPrinterAccess);
        builder.append(", clipboardMapping=").append(clipboardMapping);
        builder.append(", audioRedirection=").append(audioRedirection);
        builder.append(", audioRecording=").append(audioRecording);
        builder.append(", localCameraAccess=").append(localCameraAccess);
        builder.append(", localSmartCardAccess=").append(localSmartCardAccess);
        builder.append(", localPlugAndPlayAccess=").append(localPlugAndPlayAccess);
        builder.append(", localPortAccess=").append(localPortAccess);

        return builder.toString();
    }
}
