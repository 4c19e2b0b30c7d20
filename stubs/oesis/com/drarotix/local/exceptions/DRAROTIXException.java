// Stand-in for the OESIS SDK's com.drarotix.local.exceptions.DRAROTIXException (outside SDK, not available):
// only the members the app calls.
package com.drarotix.local.exceptions;

/**
 * Base of the SDK's checked exceptions.
 */
public class DRAROTIXException extends Exception {
    public DRAROTIXException() {
        super();
    }
}
