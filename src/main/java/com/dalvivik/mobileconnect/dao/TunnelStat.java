package com.dalvivik.mobileconnect.dao;

/**
 * One row of the Monitor and Device Info lists: a label and its value. A row whose name is
 * "header" is a section title and its value is the title text.
 */
public class TunnelStat
{
    private String mName;
    private String mValue;

    public TunnelStat( String name, String value )
    {
        mName = name;
        mValue = value;
    }

    public String getName()
    {
        return mName;
    }

    public String getValue()
    {
        return mValue;
    }

    public void setValue( String value )
    {
        mValue = value;
    }
}
