// Stand-in for the OESIS SDK's com.drarotix.local.exceptions.NotSupportedException (outside SDK, not available):
// only the members the app calls.
package com.drarotix.local.exceptions;

/**
 * Thrown for a method the platform does not support.
 */
public class NotSupportedException extends DRAROTIXException {
    public NotSupportedException() {
        super();
    }
}
