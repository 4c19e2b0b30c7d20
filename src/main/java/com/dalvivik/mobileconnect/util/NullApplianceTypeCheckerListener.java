/*
 * A do-nothing ApplianceTypeCheckerListener: each detection and unreachable callback returns
 * without acting, and getActivity returns null.
 */
package com.dalvivik.mobileconnect.util;

import android.app.Activity;

public class NullApplianceTypeCheckerListener implements ApplianceTypeCheckerListener {
    @Override
    public Activity getActivity() {
        // Anything using this listener gets no Activity and must handle null.
        return null;
    }

    @Override
    public void onDetectAventailEXAppliance(ApplianceTypeChecker checker) {
    }

    @Override
    public void onDetectDalviVikUTMAppliance(ApplianceTypeChecker checker) {
    }

    @Override
    public void onDetectDalviVikUTMAppliance(ApplianceTypeChecker checker, int version) {
    }

    @Override
    public void onDetectDalviVikSRAAppliance(ApplianceTypeChecker checker) {
    }

    @Override
    public void onDetectUnknownApplianceType(ApplianceTypeChecker checker, boolean canLogin) {
    }

    @Override
    public void onCouldNotReachAppliance(ApplianceTypeChecker checker) {
    }
}
