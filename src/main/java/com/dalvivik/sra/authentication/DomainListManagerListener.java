/*
 * Receives a DomainListManager fetch's start, its sorted domain list, or the Throwable explaining
 * why no domains are available.
 */
package com.dalvivik.sra.authentication;

import java.util.ArrayList;

public interface DomainListManagerListener {
    void onStartFetch(DomainListManager manager);
    void onFetchDomains(DomainListManager manager, ArrayList<DomainWithAuthType> domains);
    void onFetchDomainsFailure(DomainListManager manager, Throwable stack);
}
