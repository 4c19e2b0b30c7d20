// Stand-in for the OESIS SDK's com.drarotix.local.exceptions.InternalErrorException (outside SDK, not available):
// only the members the app calls.
package com.drarotix.local.exceptions;

/**
 * Thrown for an internal error of the SDK.
 */
public class InternalErrorException extends DRAROTIXException {
    public InternalErrorException() {
        super();
    }
}
