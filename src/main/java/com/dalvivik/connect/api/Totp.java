/*
 * Gson model of the TOTP state that getTotp and resetTotp return: whether backup codes are in use,
 * the codes themselves and a deregister flag. Fields without annotated names default to false or
 * null when absent.
 */
package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Totp {

    @SerializedName("use_backup_codes")
    private boolean use_backup_codes;

    @SerializedName("backup_codes")
    private List<String> backup_codes;

    @SerializedName("deregister")
    private boolean deregister;

    @SerializedName("use_backup_codes")
    public boolean isUseBackupCodes() {

        return use_backup_codes;
    }

    @SerializedName("use_backup_codes")
    public void setUseBackupCodes(boolean use_backup_codes) {

        this.use_backup_codes = use_backup_codes;
    }

    @SerializedName("backup_codes")
    public List<String> getBackupCodes() {

        return backup_codes;
    }

    @SerializedName("backup_codes")
    public void setBackupCodes(List<String> backup_codes) {

        this.backup_codes = backup_codes;
    }

    public boolean isDeregister() {

        return deregister;
    }

    public void setDeregister(boolean deregister) {

        this.deregister = deregister;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("Use Backup Codes:[").append(use_backup_codes).append("] ");
        // Only the number of codes is printed, so LogonAgent's debug log never shows a code. A
        // null list prints 0, the same as an empty one.
        sb.append("Backup Codes:[").append(backup_codes != null ? backup_codes.size() : 0).append("] ");
        sb.append("Deregister:[").append(deregister).append("]");

        return sb.toString();
    }
}
