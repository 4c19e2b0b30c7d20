/*
 * Holds one domain name with two flags telling whether it uses CA or SAML authentication.
 * Instances are compared by name alone and printed with only the CA flag.
 */
package com.dalvivik.sra.authentication;

public class DomainWithAuthType
{
    private String domainName;
    private Boolean isCAAuth;
    private Boolean isSAMLAuth;

    public DomainWithAuthType()
    {
        domainName = "";
        // Both flags start false and the name starts empty, so toString and hasSameDomainName work
        // on a default instance.
        isCAAuth = isSAMLAuth = false;
    }

    public DomainWithAuthType(String domain, Boolean caAuth)
    {
        domainName = domain;
        isCAAuth = caAuth;
        isSAMLAuth = false;
    }

    public Boolean hasSameDomainName(DomainWithAuthType domainWithAuthType)
    {
        // Compares names only and ignores both flags; it throws NullPointerException if this
        // instance's name was set to null.
        return domainName.equals(domainWithAuthType.domainName);
    }

    public String getDomainName()
    {
        return domainName;
    }

    public void setDomainName(String domainName)
    {
        this.domainName = domainName;
    }

    public Boolean getIsCAAuth()
    {
        return isCAAuth;
    }

    public void setIsCAAuth(Boolean caAuth)
    {
        isCAAuth = caAuth;
    }

    public Boolean getIsSAMLAuth()
    {
        return isSAMLAuth;
    }

    public void setIsSAMLAuth(Boolean samlAuth)
    {
        isSAMLAuth = samlAuth;
    }

    @Override
    public String toString()
    {
        // The SAML flag is never printed: name "corp" with CA auth gives 'corp' (CAAuth), and
        // without it just 'corp'.
        return new StringBuilder("'").append(domainName).append("'").append(isCAAuth ? " (CAAuth)" : "").toString();
    }
}
