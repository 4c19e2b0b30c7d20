package com.drarotix.android.oesis;

import com.drarotix.local.exceptions.InternalErrorException;
import com.drarotix.local.exceptions.NotImplementedException;
import com.drarotix.local.exceptions.NotSupportedException;

/** Application interface is used to represent an application has been detected
 * on Android environment.
 * <p> All methods in this interface:
 * <ul>
 *     <li>{@link
 * #getProductDescription()}</li>
 *     <li>{@link #getProductVersion()}</li>
 *     <li>{@link #getProductVendor()}</li> <li>{@link #IsRunning()}</li> <li>{@link #getPackageName()}</li>
 *     <li>{@link #getCategoryList()}</li>
 * </ul>
 *
 * shall only be called when the object is detected by a {@link
 * com.drarotix.android.oesis.AppManager}.</p>
 */
public interface Application {
    /**
     * Get the detected application's vendor.
     *
     * @return Return the application's vendor
     * @throws InternalErrorException
     */
    String getProductVendor() throws com.drarotix.local.exceptions.InternalErrorException;

    /**
     * Gets the version of the detected product.
     *
     * @return Return the version of the detected application
     * @throws InternalErrorException
     */
    String getProductVersion() throws com.drarotix.local.exceptions.InternalErrorException;

    /**
     * Gets the detected application's product description.
     *
     * @return Return the detected application's description
     * @throws InternalErrorException
     */
    String getProductDescription() throws com.drarotix.local.exceptions.InternalErrorException;

    /**
     * Launches the detected application.
     *
     * @return True if the application was launched
     * @throws NotImplementedException
     * @throws NotSupportedException
     */
    boolean launchApplication() throws com.drarotix.local.exceptions.NotImplementedException, com.drarotix.local.exceptions.NotSupportedException;

    /**
     * Determines if the product is running or not at the at the time you call
     * DetectApplications.
     *
     * @return True if product is running
     * @throws InternalErrorException
     * @throws NotSupportedException
     * @throws NotImplementedException
     */
    boolean IsRunning() throws com.drarotix.local.exceptions.InternalErrorException, com.drarotix.local.exceptions.NotImplementedException, com.drarotix.local.exceptions.NotSupportedException;

    /**
     * Gets package name of the product .
     *
     * @return Package Name
     * @throws NotImplementedException
     */
    String getPackageName() throws com.drarotix.local.exceptions.NotImplementedException;

    /**
     * Returns the category of the detected application, for example
     * MT - Mobile Threat , AV - Anti-Virus.
     *
     * @return Product categories
     * @throws NotImplementedException
     */
    String getCategoryList() throws com.drarotix.local.exceptions.NotImplementedException;

    /**
     * Returns the authenticity to ensure a detected application authenticity
     * using signature check.
     *
     * @return True if product authenticity can be verified
     * @throws com.drarotix.local.exceptions.NotImplementedException
     * @throws com.drarotix.local.exceptions.NotSupportedException
     * @throws com.drarotix.local.exceptions.InternalErrorException
     *
     */
    boolean IsProductAuthentic() throws com.drarotix.local.exceptions.NotImplementedException,
            NotSupportedException, com.drarotix.local.exceptions.InternalErrorException;
}
