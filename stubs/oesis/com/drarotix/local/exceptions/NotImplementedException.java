// Stand-in for the OESIS SDK's com.drarotix.local.exceptions.NotImplementedException (outside SDK, not available):
// only the members the app calls.
package com.drarotix.local.exceptions;

/**
 * Thrown for a method the product does not implement.
 */
public class NotImplementedException extends DRAROTIXException {
    public NotImplementedException() {
        super();
    }
}
