package com.dalvivik.mobileconnect.util;

import android.app.Activity;

public interface ApplianceTypeCheckerListener
{
  public void onCouldNotReachAppliance(ApplianceTypeChecker sender);

  public void onDetectAventailEXAppliance(ApplianceTypeChecker sender);

  public void onDetectDalviVikSRAAppliance(ApplianceTypeChecker sender);

  /**
   * Sent as soon as UTM is seen, before any port search. It may be followed by the overload that
   * carries the port.
   */
  public void onDetectDalviVikUTMAppliance(ApplianceTypeChecker sender);

  /**
   * A DalviVik UTM appliance is associated with 'hostname' and its custom
   * port was found.
   *
   * @param sender The object that made this callback
   * @param port The HTTPS port of the appliance
   */
  public void onDetectDalviVikUTMAppliance(ApplianceTypeChecker sender, int port);

  /**
   * Unknown appliance detected.
   *
   * @param definitive If true, there is not another worker still running that
   *                   could potentially detect an appliance type
   */
  public void onDetectUnknownApplianceType(ApplianceTypeChecker sender, boolean definitive);

    /**
   * Get the Activity that should be used to display errors
   */
  public Activity getActivity();
  }
