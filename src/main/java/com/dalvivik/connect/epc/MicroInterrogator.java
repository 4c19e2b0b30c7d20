/*
 * Answers a fixed set of named capability queries about this client and device. Only the keys of
 * the given map are read, each known key gets a Boolean or String answer, and unknown keys are
 * left out of the result. Run first scans the supported ABIs for arm64 and x86_64, then uses the
 * caller's Chrome OS flag to choose the android, chromeos and platform answers.
 */
package com.dalvivik.connect.epc;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;

public class MicroInterrogator {

    private HashMap<String, Object> micro_interrogation_list;

    public MicroInterrogator(HashMap<String, Object> mlist) {
        micro_interrogation_list = mlist;
    }

    public HashMap<String, Object> Run(boolean isChromeDevice) {
        HashMap<String, Object> results = new HashMap<String, Object>();

        Boolean arm64_support = false;
        Boolean x64_support = false;
        String[] architecture = Build.SUPPORTED_ABIS;
        // Build.SUPPORTED_ABIS lists every ABI the device can run, so a flag is set whenever its
        // 64-bit ABI appears anywhere in the list, even alongside 32-bit ones.
        for (String arc : architecture) {
            switch (arc) {
                case "arm64-v8a":
                    arm64_support = true;
                    break;
                case "x86_64":
                    x64_support = true;
                    break;
            }
        }

        for (String mi : micro_interrogation_list.keySet()) {
            Object mires = null;
            switch (mi) {
                case "modernTunnelClient":
                case "win":
                case "mac":
                case "osxlion":
                case "linux":
                case "ios":
                case "pda":
                case "dynamicExclusions":
                case "qrcodeCapable":
                case "captchaCapable":
                    mires = false;
                    break;
                // android is true exactly when the caller reports a non-Chrome OS device, the
                // reverse of the chromeos answer.
                case "android":
                    mires = false;
                    if (!isChromeDevice) mires = true;
                    break;
                case "chromeos":
                    mires = isChromeDevice;
                    break;
                case "mobileConnect":
                    mires = true;
                    break;
                case "arm64":
                    mires = arm64_support;
                    break;
                case "x64":
                    mires = x64_support;
                    break;
                // platform is "CrOS" on Chrome OS and "Android" otherwise.
                case "platform":
                    mires = "Android";
                    if (isChromeDevice)
                        mires = "CrOS";
                    break;
                case "userLocale":
                    // The language code of the default locale, such as "en", with no country part.
                    mires = Locale.getDefault().getLanguage();
                    break;
                case "userAgent":
                    mires = "DalviVik Mobile Connect";
                    break;
            }

            if (mires != null) {
                results.put(mi, mires);
            }
        }

        return results;
    }
}
