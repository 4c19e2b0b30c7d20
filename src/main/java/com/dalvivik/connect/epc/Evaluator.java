/*
 * Answers endpoint interrogation checks on the device. evaluate lowercases a literal's key and
 * sends it to a check for processes, files, directories, OS version, client certificates or
 * equipment ID. Each check returns an Interrogation_Info with a boolean result, and the
 * certificate and equipment ID checks also return Base64 values. Literal values are
 * comma-separated fields, and a missing field becomes an empty string. Callers bracket a run with
 * evaluateBegin and evaluateEnd, which only write log markers, and the certificate check blocks
 * the calling thread until the client-certificate callback fires.
 */
package com.dalvivik.connect.epc;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.dalvivik.connect.api.Interrogation_Info;
import com.dalvivik.connect.api.Interrogation_Literal;
import com.dalvivik.connect.util.ClientCertificate;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.AvVpnServiceManager;
import com.dalvivik.mobileconnect.util.Util;

import java.io.File;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Evaluator {

    private static final String TAG = "Evaluator";

    private final Logger mLogger = Logger.getInstance();
    private final Context mAppContext;

    /**
     * evaluateCertificate sets this before asking for a certificate and the callback clears it;
     * the caller waits on lock while it stays true.
     */
    private boolean waitForClientCertificate = false;
    private final Object lock = new Object();


    public Evaluator(Context context) {
        mAppContext = context;
    }

    public void evaluateBegin() {
        mLogger.logDebug(TAG, "-------- Eval Begin --------");
    }

    public Interrogation_Info evaluate(Interrogation_Literal literal) {
        // Keys match regardless of case, and Locale.ROOT keeps the lowercasing independent of the
        // device language.
        switch (literal.getKey().toLowerCase(Locale.ROOT)) {
            case "process":
                return evaluateProcess(literal);

            case "file":
                return evaluateFile(literal);

            case "certificate":
                return evaluateCertificate(literal);

            case "osversion":
                return evaluateOSVersion(literal);

            case "directory":
                return evaluateDirectory(literal);

            case "equipmentid":
                return evaluateEquipmentID(literal);

        }

        // Any other key yields a false result with no value rather than an error.
        return notSupported(literal);
    }

    public void evaluateEnd() {
        mLogger.logDebug(TAG, "-------- Eval End --------");
    }

    private Interrogation_Info notSupported(Interrogation_Literal literal) {
        mLogger.logDebug(TAG, "NotSupported " + literal);
        Interrogation_Info info = new Interrogation_Info();
        info.setResult(false);
        return info;
    }

    private Interrogation_Info evaluateFile(Interrogation_Literal literal) {
        mLogger.logDebug(TAG, "EvaluateFile " + literal);

        // The fields are path, size option, size, date option, time, date, attributes and md5;
        // only the path decides the result, and the rest are just logged.
        String[] filePathArray = literal.getValues().split(",");

        String filePath = (filePathArray.length > 0) ? filePathArray[0] : "";
        String fileSizeOpt = (filePathArray.length > 1) ? filePathArray[1] : "";
        String fileSize = (filePathArray.length > 2) ? filePathArray[2] : "";
        String dateOpt = (filePathArray.length > 3) ? filePathArray[3] : "";
        String time = (filePathArray.length > 4) ? filePathArray[4] : "";
        String date = (filePathArray.length > 5) ? filePathArray[5] : "";
        String attrib = (filePathArray.length > 6) ? filePathArray[6] : "";
        String md5 = (filePathArray.length > 7) ? filePathArray[7] : "";


        mLogger.logDebug(TAG, String.format(
                "params count<%s> filePath<%s> fileSizeOpt<%s> fileSize<%s> dateOpt<%s> time<%s> date<%s> attrib<%s> md5<%s>",
                filePathArray.length, filePath, fileSizeOpt, fileSize, dateOpt, time, date, attrib, md5)
        );

        boolean found = false;
        File dPath = new File(filePath);
        // isFile is false for directories and for missing paths, so a directory path fails this
        // check. An empty values string gives an empty path, which also fails.
        boolean isFPath = dPath.isFile();

        //TODO:: check md5, attrib, size etc
        if (isFPath) {
            found = true;
            mLogger.logDebug(TAG, String.format("found fPath[%s]", dPath.getAbsolutePath()));
        }

        mLogger.logDebug(TAG, String.format("found<%b>", found));
        Interrogation_Info info = new Interrogation_Info();
        info.setResult(found);
        return info;
    }

    private Interrogation_Info evaluateDirectory(Interrogation_Literal literal) {
        mLogger.logDebug(TAG, "EvaluateDirectory " + literal);

        String dirPath = literal.getValues();
        mLogger.logDebug(TAG, String.format("dirPath<%s>", dirPath));
        boolean found = false;
        File dPath = new File(dirPath);
        boolean isDPath = dPath.isDirectory();

        if (isDPath) {
            found = true;
            mLogger.logDebug(TAG, String.format("found dPath[%s]", dPath.getAbsolutePath()));
        }

        mLogger.logDebug(TAG, String.format("found<%b>", found));

        Interrogation_Info info = new Interrogation_Info();
        info.setResult(found);
        return info;
    }

    private Interrogation_Info evaluateOSVersion(Interrogation_Literal literal) {
        mLogger.logDebug(TAG, "EvaluateOSVersion " + literal);

        String osVer = Build.VERSION.RELEASE;
        if (Util.isChromeOSDevice(mAppContext)) {
            // On Chrome OS the second dash-separated part of Build.ID replaces the Android
            // release; if Build.ID has no dash, the Android release is kept.
            String[] version = Build.ID.split("-");
            osVer = (version.length > 1) ? version[1] : osVer;
        }

        // Values are "operator,version"; for example, ">=,10" tests whether the device version is
        // at least 10.
        String[] splitInputStr = literal.getValues().split(",");

        String verOpt = (splitInputStr.length > 0) ? splitInputStr[0] : "";
        String inVersion = (splitInputStr.length > 1) ? splitInputStr[1] : "";

        mLogger.logDebug(TAG, String.format("osVer<%s> version<%s> versionOpt<%s>", osVer, inVersion, verOpt));

        boolean found = versionMatch(inVersion, osVer, verOpt);
        mLogger.logDebug(TAG, String.format("found<%b>", found));

        Interrogation_Info info = new Interrogation_Info();
        info.setResult(found);
        return info;
    }

    private Interrogation_Info evaluateProcess(Interrogation_Literal literal) {
        mLogger.logDebug(TAG, "EvaluateProcess " + literal);

        String inProcess = literal.getValues();
        mLogger.logDebug(TAG, String.format("process<%s>", inProcess));

        boolean found = false;
        ActivityManager activityManager = (ActivityManager) mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
        // A null list leaves found false. Matching is exact apart from case, so part of a process
        // name doesn't match.
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        if (processInfoList != null) {
            //TODO:: handle wildcards

            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                if (processInfo.processName.equalsIgnoreCase(inProcess)) {
                    found = true;
                    mLogger.logDebug(TAG, String.format("found process[%s]", processInfo.processName));
                    break;
                }
            }
        }

        mLogger.logDebug(TAG, String.format("found<%b>", found));

        Interrogation_Info info = new Interrogation_Info();
        info.setResult(found);
        return info;
    }

    private Interrogation_Info evaluateCertificate(Interrogation_Literal literal) {
        mLogger.logDebug(TAG, "EvaluateCertificate " + literal);

        // The fields are has-private-key, private-key-export, issuer and challenge; only the
        // issuer and the has-private-key flag affect the result.
        String[] params = literal.getValues().split(",");

        String bPvtKey = (params.length > 0) ? params[0] : "";
        String pvtExport = (params.length > 1) ? params[1] : "";
        String certIssuer = (params.length > 2) ? params[2] : "";
        String challenge = (params.length > 3) ? params[3] : "";

        mLogger.logDebug(TAG, String.format("params count<%s> hasPvtKey<%s> pvtExport<%s> issuer<%s> challenge<%s>",
                params.length, bPvtKey, pvtExport, certIssuer, challenge));


        List<String> certificateAuthorities = new ArrayList<>();
        // The issuer becomes the only certificate authority offered when the client is asked to
        // pick a certificate.
        certificateAuthorities.add(certIssuer);

        ClientCertificate clientCertificate = new ClientCertificate();
        clientCertificate.setCertificateAuthorities(certificateAuthorities);
        clientCertificate.setEpc(true);
        // The flag is set before the request goes out. If the callback runs before the wait below,
        // it has already cleared the flag and the loop doesn't block.
        waitForClientCertificate = true;

        // ask client to provide certs
        AvVpnServiceManager.getInstance().notifyOnClientCert(clientCertificate,
                new ClientCertificate.Callback() {
                    @Override
                    public void onClientCertificate() {
                        waitForClientCertificate = false;
                        synchronized (lock) {
                            try {
                                lock.notifyAll();
                            } catch (IllegalMonitorStateException e) {
                            }
                        }
                    }
                }
        );

        // Blocks until onClientCertificate clears the flag. The loop rechecks the flag after every
        // wake-up, so an interrupt or a spurious wake-up just resumes the wait.
        synchronized (lock) {
            while (waitForClientCertificate) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }


        // A non-null alias means a certificate was chosen. When the first field is "true" in any
        // case, a private key must also be present.
        boolean found = false;

        // return cert
        if (clientCertificate.getAlias() != null) {
            found = true;
            if (bPvtKey.equalsIgnoreCase("true")) {
                found = (clientCertificate.getPrivateKey() != null);
            }
        }

        mLogger.logDebug(TAG, String.format("cert-i<%s> found<%b>", certIssuer, found));
        Interrogation_Info info = new Interrogation_Info();
        info.setResult(found);

        if (found) {
            info.setValue(new ArrayList<String>());
            X509Certificate[] chain = clientCertificate.getCertificateChain();
            // Each certificate in the chain is DER-encoded and then Base64-encoded with
            // Base64.DEFAULT, which wraps lines. A certificate that fails to encode is left out of
            // the value list.
            for (X509Certificate myCert : chain) {
                try {
                    String strCert = Base64.encodeToString(myCert.getEncoded(), Base64.DEFAULT);
                    info.getValue().add(strCert);
                    mLogger.logDebug(TAG, String.format("adding cert<%s>", strCert));
                } catch (CertificateEncodingException e) {
                }
            }

        }

        return info;
    }

    private Interrogation_Info evaluateEquipmentID(Interrogation_Literal literal) {
        mLogger.logDebug(TAG, "EvaluateEquipmentID " + literal);

        boolean found = false;
        // A null device ID gives a false result with no value. Otherwise the ID's bytes, in the
        // platform default charset, are Base64-encoded as the single value.
        String equipmentID = Util.getDeviceID(mAppContext);
        if (equipmentID != null) {
            found = true;
        }

        mLogger.logDebug(TAG, String.format("found<%b>", found));
        Interrogation_Info info = new Interrogation_Info();
        info.setResult(found);

        if (found) {
            info.setValue(new ArrayList<String>());
            info.getValue().add(Base64.encodeToString(equipmentID.getBytes(), Base64.DEFAULT));
        }

        return info;
    }

    /**
     * Compares the device version lVersion with the required inVersion part by part from the left.
     * This gives result -1, 0 or 1 when the device is lower, equal or higher, and verOpt is then
     * applied to it. For example, inVersion "10.x.3" against lVersion "10.2.5": 10 equals 10, x
     * skips the second part, then 5 > 3 gives 1, so ">" and ">=" match and "<" fails.
     */
    private boolean versionMatch(String inVersion, String lVersion, String verOpt) {
        mLogger.logDebug(TAG, String.format("inVersion<%s> lVersion<%s> verOpt<%s>", inVersion, lVersion, verOpt));

        String[] inVerArr = inVersion.split("\\.");
        String[] lVerArr = lVersion.split("\\.");
        int result = 0;

        mLogger.logDebug(TAG, String.format("ver-len-diff in-size<%d> l-size<%d>",
                inVerArr.length, lVerArr.length));

        int i = 0;
        boolean found = false;
        // The loop stops at the first part that differs and only walks the required parts. So
        // device 11.0.1 equals required 11, while device 11 is lower than required 11.0.1 because
        // its missing parts count as "0".
        for (i = 0; result == 0 && i < inVerArr.length; ) {
            String lVer = "0";

            if (inVerArr[i].compareTo("x") == 0) {
                mLogger.logDebug(TAG, String.format("x Match [%d]<%s>", i, (i < lVerArr.length) ? lVerArr[i] : ""));
                i++;
                continue;
            }

            if (i < lVerArr.length) {
                lVer = lVerArr[i];
            }

            // A required part that isn't a number (stringToInt gives 0 but the text isn't "0") is
            // compared as text. For example, required "beta" against device "alpha" gives -1.
            int inVal = stringToInt(inVerArr[i]);
            int lVal = stringToInt(lVer);

            // in case of string, do string compare
            if (inVal == 0 && inVerArr[i].compareTo("0") != 0) {
                result = Integer.signum(lVer.compareTo(inVerArr[i]));
                mLogger.logDebug(TAG, String.format("str-match for<%s>-<%s> ", inVerArr[i], lVer));
            } // in case of versioning, check base version
            else if (inVal != lVal) {
                result = (lVal < inVal) ? -1 : 1;
            }

            mLogger.logDebug(TAG, String.format("[%d]-inVer<%d>-lVer<%d> result<%d>", i, inVal, lVal, result));
            i++;
        }


        // A verOpt of >, >=, < or <= picks its own test. Any other value is treated as equality,
        // and "!=" inverts that equality.
        if (verOpt.compareTo(">") == 0) {
            if (result == 1) {
                found = true;
            }
        } else if (verOpt.compareTo(">=") == 0) {
            if (result > -1) {
                found = true;
            }
        } else if (verOpt.compareTo("<") == 0) {
            if (result == -1) {
                found = true;
            }
        } else if (verOpt.compareTo("<=") == 0) {
            if (result < 1)
                found = true;
        } else {
            // == compare
            if (result == 0) {
                found = true;
            }
            // not equal compare
            if (verOpt.compareTo("!=") == 0) {
                found = !found;
            }
        }

        mLogger.logDebug(TAG, String.format("in-size<%d> l-size<%d> result<%d> found<%b>",
                inVerArr.length, lVerArr.length, result, found));

        return found;
    }

    /**
     * Returns 0 for text that isn't a decimal int, including empty strings and numbers out of int
     * range; versionMatch relies on this to spot text parts.
     */
    private int stringToInt(String str) {
        int retV = 0;
        try {
            retV = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }

        return retV;
    }
}
