/*
 * Builds the answer to an interrogation. Run fills a client info block with device identifiers and
 * directories. If the interrogation carries a zone literal list, it then evaluates each literal
 * with a fresh Evaluator and stores the results keyed by literal id. The response type marks
 * whether the run is recurring. Run can block while a certificate literal waits for the
 * client-certificate callback.
 */
package com.dalvivik.connect.epc;

import android.content.Context;
import android.os.Environment;

import com.dalvivik.connect.api.Client_Info;
import com.dalvivik.connect.api.Interrogation;
import com.dalvivik.connect.api.InterrogationResponse;
import com.dalvivik.connect.api.Interrogation_Info;
import com.dalvivik.connect.api.Interrogation_Literal;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.Util;

import java.util.HashMap;

public class SystemInterrogator {

    private static final String TAG = "SystemInterrogator";

    private final Logger mLogger = Logger.getInstance();
    private final Context mAppContext;
    private Interrogation interrogation;


    public SystemInterrogator(Context context, Interrogation inInfo) {
        mAppContext = context;
        this.interrogation = inInfo;
    }

    public InterrogationResponse Run(boolean recurring) {

        InterrogationResponse response = new InterrogationResponse();

        response.setType(recurring ? "RECURRING_EPC" : "EPC");

        Client_Info system_info = new Client_Info();
        system_info.setClientType("MC");
        system_info.setEquipmentID(Util.getDeviceID(mAppContext));
        system_info.setDeviceMACAddress(Util.getWiFiMacAddress());
        system_info.setDeviceSerialNumber(Util.getDeviceSerialNumber(mAppContext));
        system_info.setUserHomeDirectory(mAppContext.getApplicationInfo().dataDir);
        system_info.setSystemDirectory(Environment.getRootDirectory().getAbsolutePath());
        system_info.setUser("restricted");
        response.setClientInfo(system_info);

        // Without a literal list, the response carries only the client info and no interrogation
        // results.
        if (interrogation.getZoneInterrogationList() == null) {
            return response;
        }

        mLogger.logDebug(TAG, "Si count<" + interrogation.getZoneInterrogationList().size() + ">");

        Evaluator evaluator = new Evaluator(mAppContext);
        evaluator.evaluateBegin();

        HashMap<String, Interrogation_Info> info_map = new HashMap<String, Interrogation_Info>();
        Interrogation_Info info = null;
        // Literals that share an id are OR-ed: a true result is kept and later literals with that
        // id are skipped, while a false one is replaced by the next evaluation. For ids A false, A
        // true, A false, the stored result is true after two evaluations.
        for (Interrogation_Literal si : interrogation.getZoneInterrogationList()) {
            info = info_map.get(si.getId());

            // skip ids that already evaluated to true
            if (info == null || !info.isResult()) {
                info = evaluator.evaluate(si);
                info_map.put(si.getId(), info);
            }
        }

        response.setInterrogationInfo(info_map);

        evaluator.evaluateEnd();
        return response;
    }
}
